package com.elnotra.screentime

import android.os.PowerManager
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.ui.MainActivity
import android.widget.TextView
import org.robolectric.Robolectric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardTest {
    private val h = Harness()

    @Test
    fun roundCountsOnlyInManagedAppWithScreenOnThenOpensQuiz() {
        h.rule().start().seconds(3)
        assertEquals(TimerState.IDLE, h.usage().state)
        h.front("com.video.app").seconds(10)
        assertEquals(TimerState.TIMING, h.usage().state)
        val used = h.usage().usedSecondsToday
        assertTrue(used in 8..10)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("守护运行中 · 正在倒计时", home.findViewById<TextView>(R.id.tvServiceBadge).text.toString())
        assertEquals("本轮剩余 00:%02d  ·  今日已看 0 分钟".format(60 - used), home.findViewById<TextView>(R.id.tvHeroMetric).text.toString())

        shadowOf(h.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        h.seconds(10)
        assertEquals(TimerState.PAUSED, h.usage().state)
        assertEquals(used, h.usage().usedSecondsToday)
        assertNull(h.overlay())

        shadowOf(h.app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        h.seconds(60)
        assertEquals(TimerState.QUIZ, h.usage().state)
        assertTrue(h.shown(R.id.layoutQuizContainer))
        assertTrue(h.text(R.id.tvStem).isNotBlank())
    }

    @Test
    fun dailyCapLocks() {
        h.rule(RuleConfig(sessionMinutes = 5, dailyCapMinutes = 1)).start().front("com.video.app").seconds(65)
        assertEquals(TimerState.LOCKED, h.usage().state)
        assertEquals("今天的时间用完啦，明天再来吧！", h.text(R.id.tvLockedMessage))
    }
}
