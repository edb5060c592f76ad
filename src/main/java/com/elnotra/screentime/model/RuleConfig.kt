/*
 * Holds one child's screen-time rule settings as an immutable data class. Every property has a
 * default, so calling it with no arguments gives a full default rule set, and changes are made
 * through copy().
 */
package com.elnotra.screentime.model

/**
 * Minute values are plain Ints with no range checks here. Custom periods and per-app daily limits
 * are kept as raw JSON text, defaulting to an empty array and an empty object.
 */
data class RuleConfig(
    val childId: String = "default_child",
    val ageBand: String = "4-6",
    val sessionMinutes: Int = 20,
    val rewardMinutes: Int = 10,
    val dailyCapMinutes: Int = 60,
    val questionsPerUnlock: Int = 1,
    val masteryCorrectThreshold: Int = 3,
    val exemptPeriods: List<ExemptPeriod> = emptyList(),
    val subjects: List<String> = listOf("math", "chinese", "english", "general"),
    val difficultyMode: String = "adaptive",
    val voiceEnabled: Boolean = true,
    val readAloudEnabled: Boolean = true,
    val monitorAllAppsFallback: Boolean = true,
    val managedPackages: Set<String> = emptySet(),
    val blockedPackages: Set<String> = emptySet(),
    val exemptPackages: Set<String> = emptySet(),
    val emergencyPhone: String = "",
    val version: Int = 1,
    val scheduleMode: String = "auto",
    val weekendSessionMinutes: Int = 30,
    val weekendDailyCapMinutes: Int = 90,
    val holidaySessionMinutes: Int = 30,
    val holidayDailyCapMinutes: Int = 120,
    val customPeriodsJson: String = "[]",
    val appDailyLimitsJson: String = "{}",
)
