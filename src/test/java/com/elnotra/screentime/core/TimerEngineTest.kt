package com.elnotra.screentime.core

import com.elnotra.screentime.model.DailyUsageState
import com.elnotra.screentime.model.ExemptPeriod
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimerEngineTest {
    private var clock = 0L
    private fun engine(rule: RuleConfig = RuleConfig(), usage: DailyUsageState = DailyUsageState("d1")) =
        TimerEngine(rule, usage, elapsedRealtimeProvider = { clock }, wallClockProvider = { clock })

    private fun TimerEngine.tick(seconds: Int, managed: Boolean = true, date: String = "d1") = repeat(seconds) {
        clock += 1000
        onTick(isManagedAppForeground = managed, isScreenInteractive = true, isOnline = true, todayDate = date)
    }

    @Test
    fun capIsCheckedBeforeRoundEndAndRewardIsClippedToIt() {
        val e = engine(usage = DailyUsageState("d1", usedSecondsToday = 3590, roundRemainingSeconds = 10))
        e.tick(12)
        assertEquals(TimerState.LOCKED, e.getState().state)

        val q = engine(usage = DailyUsageState("d1", usedSecondsToday = 3300, roundRemainingSeconds = 0, state = TimerState.QUIZ))
        q.onQuizAnswered(isCorrect = true, isOnline = true)
        assertEquals(TimerState.TIMING, q.getState().state)
        assertEquals(300, q.getState().roundRemainingSeconds)

        val full = engine(usage = DailyUsageState("d1", usedSecondsToday = 3600, state = TimerState.QUIZ))
        full.onQuizAnswered(isCorrect = true, isOnline = true)
        assertEquals(TimerState.LOCKED, full.getState().state)
    }

    @Test
    fun adaptiveDifficultyAndCooldown() {
        val e = engine(usage = DailyUsageState("d1", state = TimerState.QUIZ, currentDifficulty = 2))
        repeat(3) { e.onQuizAnswered(true, true); e.forceTriggerQuizForTest() }
        assertEquals(3, e.getState().currentDifficulty)
        e.onQuizAnswered(false, true)
        e.onQuizAnswered(false, true)
        assertEquals(2, e.getState().currentDifficulty)
        e.onQuizAnswered(false, true)
        assertEquals(TimerState.COOLDOWN, e.getState().state)
        assertEquals(1, e.getState().currentDifficulty)
        e.tick(119, managed = false)
        assertEquals(TimerState.COOLDOWN, e.getState().state)
        e.tick(1, managed = false)
        assertEquals(TimerState.QUIZ, e.getState().state)
        assertEquals(0, e.getState().consecutiveWrongInRound)
    }

    @Test
    fun newDayResetsAllButDifficulty() {
        val e = engine(usage = DailyUsageState("d1", usedSecondsToday = 3600, state = TimerState.LOCKED, currentDifficulty = 3))
        e.tick(1, date = "d2")
        assertEquals(DailyUsageState("d2", roundRemainingSeconds = 1200, currentDifficulty = 3), e.getState())
    }

    @Test
    fun parentGrants() {
        val e = engine(usage = DailyUsageState("d1", usedSecondsToday = 3600, state = TimerState.LOCKED))
        e.grantParentTemporaryMinutes(15)
        e.tick(60)
        assertEquals(3600, e.getState().usedSecondsToday)
        e.tick(15 * 60)
        assertEquals(TimerState.LOCKED, e.getState().state)
        e.grantParentUnlockToday()
        e.tick(5)
        assertEquals(TimerState.TIMING, e.getState().state)
        assertEquals(3604, e.getState().usedSecondsToday)
    }

    @Test
    fun exemptPeriodAcrossMidnightLocksUnlessUnlockedToday() {
        val cal = Calendar.getInstance()
        val h = cal.get(Calendar.HOUR_OF_DAY)
        // start after end: crosses midnight and covers every hour but the one after next
        val period = ExemptPeriod((h + 2) % 24, 0, (h + 1) % 24, 0)
        val e = engine(RuleConfig(exemptPeriods = listOf(period)))
        e.tick(1)
        assertEquals(TimerState.LOCKED, e.getState().state)
        e.grantParentUnlockToday()
        e.tick(2)
        assertTrue(e.getState().state == TimerState.TIMING)

        // the period leaves the rule (the check reads the device clock): the lock lifts
        val ended = engine(RuleConfig(exemptPeriods = listOf(period)))
        ended.tick(1)
        ended.updateRule(RuleConfig())
        ended.tick(2)
        assertEquals(TimerState.TIMING, ended.getState().state)
    }
}
