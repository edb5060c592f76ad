/*
 * Immutable per-day usage snapshot keyed by a date string; every field is val, so any change needs
 * copy().
 */
package com.elnotra.screentime.model

/**
 * Defaults describe a fresh day: zero counters, a 20 * 60 = 1200-second round, IDLE state and
 * difficulty 1.
 */
data class DailyUsageState(
    val date: String,
    val usedSecondsToday: Int = 0,
    val otherDevicesSecondsToday: Int = 0,
    val roundRemainingSeconds: Int = 20 * 60,
    val state: TimerState = TimerState.IDLE,
    val cooldownRemainingSeconds: Int = 0,
    val consecutiveWrongInRound: Int = 0,
    val currentDifficulty: Int = 1,
    val streakRight: Int = 0,
    val streakWrong: Int = 0,
    val temporaryUnlockUntilElapsedMs: Long = 0,
    val unlockedTodayByParent: Boolean = false
)
