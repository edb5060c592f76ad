/*
 * Each test starts with a quiz on screen for com.video.app and the parent-unlock area expanded.
 * The tests then check unlocking for 15 minutes, unlocking for the whole day, and the
 * emergency-call button with and without a dialer. pin writes into the overlay's PIN field, so an
 * overlay must be showing when it is called.
 */
package com.elnotra.screentime

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentUnlockTest {
    private val h = Harness()

    private fun pin(value: String) = h.overlay()!!.findViewById<EditText>(R.id.etParentPin).apply { setText(value) }

    @Before
    fun quizOnScreen() {
        // emergencyPhone is empty here, and the emergency test below still expects the number 110.
        h.rule(RuleConfig(sessionMinutes = 1, voiceEnabled = false, readAloudEnabled = false, emergencyPhone = "")).start().front("com.video.app").seconds(62)
        h.tap(R.id.tvToggleParentUnlock)
        assertTrue(h.shown(R.id.layoutParentUnlockArea))
    }

    @Test
    fun defaultPinUnlocksFifteenMinutesAndAWrongOneStays() {
        // With no PIN stored, 000000 is refused with an error and 123456 unlocks.
        pin("000000")
        h.tap(R.id.btnUnlock15Min)
        assertEquals("家长密码错误", h.overlay()!!.findViewById<EditText>(R.id.etParentPin).error)
        pin("123456")
        h.tap(R.id.btnUnlock15Min)
        assertNull(h.overlay())
        val used = h.usage().usedSecondsToday
        // During the 15-minute unlock, another 60 seconds add nothing to usedSecondsToday and the
        // state does not return to QUIZ.
        h.seconds(60)
        assertEquals(used, h.usage().usedSecondsToday)
        assertTrue(h.usage().state != TimerState.QUIZ)
    }

    @Test
    fun storedPinUnlocksTheWholeDay() {
        // Once a PIN is stored, 123456 no longer unlocks and the overlay stays; only the stored
        // PIN works.
        h.store.setParentPin("654321")
        pin("123456")
        h.tap(R.id.btnUnlockToday)
        assertNotNull(h.overlay())
        pin("654321")
        h.tap(R.id.btnUnlockToday)
        assertNull(h.overlay())
        assertTrue(h.usage().unlockedTodayByParent)
    }

    @Test
    fun emergencyCallExplainsWithoutDialerAndDialsWithOne() {
        h.tap(R.id.btnEmergencyCall)
        assertEquals("当前设备无拨号功能，请用手机拨打家长电话：110", h.text(R.id.tvEmergencyInfo))

        val dialer = ComponentName("com.android.dialer", "com.android.dialer.Dial")
        // Registering an activity for ACTION_DIAL with the tel scheme lets the tap resolve a
        // dialer. The overlay then closes and tel:110 is started.
        shadowOf(h.app.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(h.app.packageManager).addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addDataScheme("tel"); addCategory(Intent.CATEGORY_DEFAULT) })
        h.tap(R.id.btnEmergencyCall)
        assertNull(h.overlay())
        assertEquals("tel:110", shadowOf(h.app).nextStartedActivity.dataString)
        // The overlay is still absent 10 seconds after dialing and is back with the quiz container
        // visible after 20.
        h.seconds(10)
        assertNull(h.overlay())
        h.seconds(10)
        assertEquals(View.VISIBLE, h.overlay()!!.findViewById<View>(R.id.layoutQuizContainer).visibility)
    }
}
