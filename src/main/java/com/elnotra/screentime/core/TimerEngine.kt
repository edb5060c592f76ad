/*
 * Meters how long a managed app is used against a per-session limit and a daily cap, and moves a
 * DailyUsageState through IDLE, TIMING, PAUSED, QUIZ, COOLDOWN and LOCKED. The caller drives the
 * engine by calling onTick periodically, reports quiz results through onQuizAnswered, and applies
 * parent grants through the grant methods. Each update builds a new copy of the usage state, and
 * transitions report through onStateChanged. Usage is measured on the monotonic elapsed clock, and
 * the wall clock is used only to detect jumps.
 */
package com.elnotra.screentime.core

import android.os.SystemClock
import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.model.DailyUsageState
import com.elnotra.screentime.model.ExemptPeriod
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import java.util.Calendar
import kotlin.math.abs

/**
 * Holds the current rule and usage snapshot as mutable fields. The clock providers default to
 * SystemClock.elapsedRealtime, which keeps counting through deep sleep, and
 * System.currentTimeMillis, and can be replaced in tests.
 */
class TimerEngine(
    private var rule: RuleConfig,
    private var usage: DailyUsageState,
    private val elapsedRealtimeProvider: () -> Long = { SystemClock.elapsedRealtime() },
    private val wallClockProvider: () -> Long = { System.currentTimeMillis() },
    private val onStateChanged: (TimerState, DailyUsageState) -> Unit = { _, _ -> },
    private val onWallClockJumpDetected: (Long) -> Unit = { _ -> }
) {
    private var lastTickElapsedMs = elapsedRealtimeProvider()
    private var lastWallClockMs = wallClockProvider()
    // Skips drift detection on the first tick, so the baselines taken at construction are not
    // compared against it.
    private var pendingWallJumpCheck = true

    // In IDLE the round is refilled to the new session length. In PAUSED or TIMING it is only
    // clamped down: with 1500 s remaining and a new 20-minute session, it becomes 1200. The cap
    // check here uses the full cap, not the offline cap. It leaves TIMING and QUIZ to be locked by
    // onTick or by the quiz reward.
    fun updateRule(newRule: RuleConfig) {
        rule = newRule
        // Clamp current remaining so stale usage does not bypass new session limits.
        if (usage.state == TimerState.IDLE) {
            usage = usage.copy(roundRemainingSeconds = newRule.sessionMinutes * 60)
        } else if (usage.state == TimerState.PAUSED || usage.state == TimerState.TIMING) {
            val maxSec = newRule.sessionMinutes * 60
            if (usage.roundRemainingSeconds > maxSec) {
                usage = usage.copy(roundRemainingSeconds = maxSec)
            }
        }
        // If cap already exceeded after rule change, force LOCKED immediately.
        val dailyCapSec = rule.dailyCapMinutes * 60
        if (totalUsedSeconds() >= dailyCapSec &&
            !usage.unlockedTodayByParent &&
            usage.state != TimerState.TIMING &&
            usage.state != TimerState.QUIZ
        ) {
            transitionTo(TimerState.LOCKED)
        }
    }

    fun getState(): DailyUsageState = usage

    // Adds seconds reported from other devices, so every cap check counts usage across devices.
    fun totalUsedSeconds(): Int = usage.usedSecondsToday + usage.otherDevicesSecondsToday

    // Truncates toward zero. For example, if the ratio were 0.5, a 60-minute cap of 3600 s would
    // allow 1800 s while offline.
    fun effectiveDailyCapSeconds(isOnline: Boolean): Int {
        val fullCap = rule.dailyCapMinutes * 60
        return if (isOnline) fullCap else (fullCap * AppConfig.OFFLINE_DAILY_CAP_RATIO).toInt()
    }

    fun onTick(
        isManagedAppForeground: Boolean,
        isScreenInteractive: Boolean,
        isOnline: Boolean,
        todayDate: String
    ) {
        val nowElapsed = elapsedRealtimeProvider()
        val nowWall = wallClockProvider()
        // If 60 s passed on the elapsed clock but the wall clock moved 10 minutes, drift is 540000
        // ms, which is over the 300000 ms threshold, so the jump is reported. Usage is not
        // changed.
        if (!pendingWallJumpCheck) {
            val expectedDelta = nowElapsed - lastTickElapsedMs
            val wallDelta = nowWall - lastWallClockMs
            val drift = abs(wallDelta - expectedDelta)
            if (drift > 5 * 60_000L) {
                onWallClockJumpDetected(drift)
            }
        }
        pendingWallJumpCheck = false

        // A negative delta counts as zero. Integer division drops the sub-second remainder, and
        // the baseline still advances, so a 1.9 s tick counts as 1 s.
        val elapsedSec = ((nowElapsed - lastTickElapsedMs).coerceAtLeast(0L) / 1000L).toInt()
        lastTickElapsedMs = nowElapsed
        lastWallClockMs = nowWall

        // On a date change, only the date, a full round, IDLE and the difficulty are set, and the
        // other fields take the constructor defaults. Time elapsed during this tick is not
        // metered.
        if (usage.date != todayDate) {
            usage = DailyUsageState(
                date = todayDate,
                roundRemainingSeconds = rule.sessionMinutes * 60,
                state = TimerState.IDLE,
                currentDifficulty = usage.currentDifficulty
            )
            onStateChanged(usage.state, usage)
            return
        }

        // Checked before the temporary unlock, so a temporary grant does not override an exempt
        // period. Only the full-day parent unlock does.
        if (!usage.unlockedTodayByParent && isInExemptPeriod(rule.exemptPeriods)) {
            if (usage.state != TimerState.LOCKED) transitionTo(TimerState.LOCKED)
            return
        }

        // While the temporary window is open, this return skips all metering, cap checks and
        // session expiry.
        if (usage.temporaryUnlockUntilElapsedMs > 0L && nowElapsed < usage.temporaryUnlockUntilElapsedMs) {
            if (usage.state == TimerState.LOCKED) {
                transitionTo(if (isManagedAppForeground && isScreenInteractive) TimerState.TIMING else TimerState.PAUSED)
            }
            return
        }

        when (usage.state) {
            TimerState.IDLE, TimerState.PAUSED -> {
                // The cap is checked before resuming, so reaching the foreground cannot restart
                // timing after the cap is reached. An exhausted round is refilled before timing
                // starts.
                if (!usage.unlockedTodayByParent && totalUsedSeconds() >= effectiveDailyCapSeconds(isOnline)) {
                    transitionTo(TimerState.LOCKED)
                } else if (isManagedAppForeground && isScreenInteractive) {
                    if (usage.roundRemainingSeconds <= 0) {
                        usage = usage.copy(roundRemainingSeconds = rule.sessionMinutes * 60)
                    }
                    transitionTo(TimerState.TIMING)
                }
            }

            TimerState.TIMING -> {
                if (!isManagedAppForeground || !isScreenInteractive) {
                    transitionTo(TimerState.PAUSED)
                    return
                }
                // Every tick in TIMING charges at least one second, even if it fired under a
                // second after the last one.
                val deltaSec = elapsedSec.coerceAtLeast(1)
                val newUsed = usage.usedSecondsToday + deltaSec
                val newRemaining = (usage.roundRemainingSeconds - deltaSec).coerceAtLeast(0)
                usage = usage.copy(
                    usedSecondsToday = newUsed,
                    roundRemainingSeconds = newRemaining
                )

                // The cap is checked before session expiry. When both run out on the same tick,
                // the result is LOCKED rather than QUIZ.
                if (!usage.unlockedTodayByParent && totalUsedSeconds() >= effectiveDailyCapSeconds(isOnline)) {
                    transitionTo(TimerState.LOCKED)
                    return
                }

                if (newRemaining <= 0) {
                    transitionTo(TimerState.QUIZ)
                    return
                }
            }

            TimerState.COOLDOWN -> {
                // The cooldown counts down whether or not the app is in the foreground. When it
                // reaches zero, the wrong-answer count is cleared before the quiz reopens.
                val newCd = (usage.cooldownRemainingSeconds - elapsedSec.coerceAtLeast(1)).coerceAtLeast(0)
                usage = usage.copy(cooldownRemainingSeconds = newCd)
                if (newCd <= 0) {
                    usage = usage.copy(consecutiveWrongInRound = 0)
                    transitionTo(TimerState.QUIZ)
                }
            }

            // A lock whose exempt period has ended and whose cap is not reached lifts.
            TimerState.LOCKED -> {
                // Moving from offline to online can lift a lock. With 2000 s used and a 3600 s
                // online cap, a lock reached under an offline cap of 1800 s lifts once online.
                if (totalUsedSeconds() < effectiveDailyCapSeconds(isOnline)) transitionTo(TimerState.PAUSED)
            }

            // A quiz leaves only through answers or parent grants.
            TimerState.QUIZ -> Unit
        }
    }

    // Answers that arrive outside QUIZ are ignored.
    fun onQuizAnswered(isCorrect: Boolean, isOnline: Boolean) {
        if (usage.state != TimerState.QUIZ) return
        if (isCorrect) {
            val nextStreakRight = usage.streakRight + 1
            var nextDifficulty = usage.currentDifficulty
            var nextStreakRightAfterLevel = nextStreakRight
            // Adaptive mode raises difficulty one level, up to 3, and restarts the right-answer
            // streak.
            if (rule.difficultyMode == "adaptive" && nextStreakRight >= AppConfig.CONSECUTIVE_RIGHT_FOR_UPGRADE) {
                nextDifficulty = (usage.currentDifficulty + 1).coerceAtMost(3)
                nextStreakRightAfterLevel = 0
            }
            // The reward is limited to what remains of the cap unless the parent unlocked the day.
            // With a 600 s reward, a 3600 s cap and 3300 s used, 300 s is granted. If nothing
            // remains, the result is LOCKED.
            val capSec = effectiveDailyCapSeconds(isOnline)
            val remainingCap = (capSec - totalUsedSeconds()).coerceAtLeast(0)
            val rewardSec = rule.rewardMinutes * 60
            val grantedSec = if (usage.unlockedTodayByParent) {
                rewardSec
            } else {
                minOf(rewardSec, remainingCap)
            }
            if (!usage.unlockedTodayByParent && grantedSec <= 0) {
                usage = usage.copy(
                    consecutiveWrongInRound = 0,
                    currentDifficulty = nextDifficulty,
                    streakRight = nextStreakRightAfterLevel,
                    streakWrong = 0
                )
                transitionTo(TimerState.LOCKED)
            } else {
                usage = usage.copy(
                    roundRemainingSeconds = grantedSec,
                    consecutiveWrongInRound = 0,
                    currentDifficulty = nextDifficulty,
                    streakRight = nextStreakRightAfterLevel,
                    streakWrong = 0
                )
                transitionTo(TimerState.TIMING)
            }
            return
        }

        val nextWrongInRound = usage.consecutiveWrongInRound + 1
        val nextStreakWrong = usage.streakWrong + 1
        var nextDifficulty = usage.currentDifficulty
        var nextStreakWrongAfterLevel = nextStreakWrong
        // Adaptive mode lowers difficulty one level, down to 1, and restarts the wrong-answer
        // streak.
        if (rule.difficultyMode == "adaptive" && nextStreakWrong >= AppConfig.CONSECUTIVE_WRONG_FOR_DOWNGRADE) {
            nextDifficulty = (usage.currentDifficulty - 1).coerceAtLeast(1)
            nextStreakWrongAfterLevel = 0
        }
        // Entering cooldown in adaptive mode drops one more level, still no lower than 1. At
        // difficulty 3, a downgrade gives 2 and the cooldown gives 1. Both streaks reset.
        if (nextWrongInRound >= AppConfig.CONSECUTIVE_WRONG_FOR_COOLDOWN) {
            val cooldownDifficulty = if (rule.difficultyMode == "adaptive") {
                (nextDifficulty - 1).coerceAtLeast(1)
            } else {
                nextDifficulty
            }
            usage = usage.copy(
                cooldownRemainingSeconds = AppConfig.COOLDOWN_SECONDS,
                consecutiveWrongInRound = nextWrongInRound,
                currentDifficulty = cooldownDifficulty,
                streakRight = 0,
                streakWrong = 0
            )
            transitionTo(TimerState.COOLDOWN)
        } else {
            usage = usage.copy(
                consecutiveWrongInRound = nextWrongInRound,
                currentDifficulty = nextDifficulty,
                streakRight = 0,
                streakWrong = nextStreakWrongAfterLevel
            )
            // The state stays QUIZ, but listeners are still notified of the updated counters.
            onStateChanged(TimerState.QUIZ, usage)
        }
    }

    fun grantParentTemporaryMinutes(minutes: Int) {
        // The deadline is set on the elapsed clock, so wall-clock changes cannot extend or shorten
        // the grant. The round is set to the granted minutes.
        val until = elapsedRealtimeProvider() + minutes * 60 * 1000L
        usage = usage.copy(
            roundRemainingSeconds = minutes * 60,
            temporaryUnlockUntilElapsedMs = until
        )
        transitionTo(TimerState.PAUSED)
    }

    fun grantParentUnlockToday() {
        // With this flag set, the cap and exempt-period checks in onTick and the reward limit are
        // bypassed for the rest of the day.
        usage = usage.copy(unlockedTodayByParent = true)
        transitionTo(TimerState.IDLE)
    }

    /** Jumps to QUIZ without waiting for the session timer. */
    fun forceTriggerQuizForTest() {
        usage = usage.copy(roundRemainingSeconds = 0)
        transitionTo(TimerState.QUIZ)
    }

    private fun transitionTo(newState: TimerState) {
        // Notifies listeners even when the new state equals the old one.
        usage = usage.copy(state = newState)
        onStateChanged(newState, usage)
    }

    // Compares local time in minutes since midnight, with the end minute excluded. When start is
    // after end, the period wraps midnight: for 21:00–07:00, start is 1260 and end is 420, so
    // 23:00 (1380) counts as exempt. When start equals end, the period never matches.
    private fun isInExemptPeriod(periods: List<ExemptPeriod>): Boolean {
        if (periods.isEmpty()) return false
        val cal = Calendar.getInstance()
        val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return periods.any { p ->
            val start = p.startHour * 60 + p.startMinute
            val end = p.endHour * 60 + p.endMinute
            if (start <= end) nowMin in start until end
            else !(nowMin in end until start)
        }
    }
}
