/*
 * Checks three things. First, the keep-alive alarm is armed on start, re-armed on destroy, and
 * restarts MonitorService when fired. Second, the guard shows a lock when usage access is denied.
 * Third, QuizAccessibilityService reports the front app, consumes Back only while a quiz overlay
 * is up, and sends the settings tamper-guard action. The accessibility test calls protected
 * AccessibilityService methods through reflection and unbinds the service in a finally block.
 */
package com.elnotra.screentime

import android.accessibilityservice.AccessibilityService
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.elnotra.screentime.core.AppWatcher
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.service.MonitorService
import com.elnotra.screentime.service.QuizAccessibilityService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveAndAccessibilityTest {
    private val h = Harness()

    @Test
    fun heartbeatIsArmedReArmedOnDestroyAndRestartsTheService() {
        h.rule().start()
        val alarms = shadowOf(h.app.getSystemService(AlarmManager::class.java))
        // Right after start, the next alarm lies 15 × 60,000 = 900,000 ms after elapsedRealtime.
        // After destroy, a 1,000 ms alarm replaces it.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        h.controller.destroy()
        val rearmed = alarms.peekNextScheduledAlarm()!!
        assertEquals(SystemClock.elapsedRealtime() + 1_000L, rearmed.triggerAtTime)
        alarms.fireAlarm(rearmed)
        // Idling zero seconds drains the main looper so delivery of the fired alarm is processed
        // before the started service is read.
        h.seconds(0)
        assertEquals(MonitorService::class.java.name, shadowOf(h.app).nextStartedService.component!!.className)
    }

    @Test
    fun withoutUsageAccessOrAccessibilityTheGuardLocks() {
        // Setting the usage-stats op to MODE_IGNORED removes usage access, and no accessibility
        // event is fed here, so after 61 seconds the overlay shows the locked message.
        shadowOf(h.app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), h.app.packageName, AppOpsManager.MODE_IGNORED)
        h.rule().start().seconds(61)
        assertEquals("这个设置被关掉了，请爸爸妈妈来看看（缺少使用情况访问权限）", h.text(R.id.tvLockedMessage))
    }

    @Test
    fun accessibilityReportsTheFrontAppBlocksBackWhileAskedAndGuardsSettings() {
        val a11y = Robolectric.buildService(QuizAccessibilityService::class.java).create().get()
        val hidden = AccessibilityService::class.java
        // onServiceConnected and onKeyEvent are not public on AccessibilityService, so both are
        // made accessible and invoked on the built instance.
        hidden.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y)
        fun window(pkg: String, title: String = "") = a11y.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg; text.add(title) })
        val back = { hidden.getDeclaredMethod("onKeyEvent", KeyEvent::class.java).apply { isAccessible = true }
            .invoke(a11y, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) as Boolean }
        try {
            window("com.video.app")
            assertTrue(AppWatcher(h.app).isAccessibilityEnabled())
            assertEquals("com.video.app", AppWatcher(h.app).currentForegroundPackage())

            // The front app comes from the accessibility event above, so no front() call is
            // needed. 62 seconds on a one-minute rule reach QUIZ, and back() returning true means
            // Back was consumed.
            h.rule().start().seconds(62)
            assertEquals(TimerState.QUIZ, h.usage().state)
            assertTrue(back())
            h.tap(R.id.tvToggleParentUnlock)
            h.overlay()!!.findViewById<android.widget.EditText>(R.id.etParentPin).setText("123456")
            h.tap(R.id.btnUnlock15Min)
            assertNull(h.overlay())
            // After the 15-minute parent unlock removes the overlay, Back is passed through again.
            assertFalse(back())

            // The static grant is cleared so that a settings window titled with the app name sends
            // the tamper-guard action to the service.
            MonitorService.settingsGuardGrantedUntilMs = 0L
            window("com.android.settings", "应用信息 · 答对啦")
            assertEquals(MonitorService.ACTION_SETTINGS_TAMPER_GUARD, shadowOf(h.app).nextStartedService.action)
        } finally {
            // Unbinding runs even when an assertion above fails.
            a11y.onUnbind(Intent())
        }
    }
}
