/*
 * Exercises ParentActivity's PIN gate, its rules form, and the button that exits deep control.
 * open builds the activity and submits a PIN. The first valid six-digit PIN is stored, and later
 * PINs are checked against it. The first test saves edited rules and confirms that the running
 * MonitorService follows the saved one-minute session. The second makes the app device owner,
 * applies deep-control policies, and lifts them through the confirmation dialog.
 */
package com.elnotra.screentime

import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver
import com.elnotra.screentime.ui.ParentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ParentSettingsTest {
    private val h = Harness()

    private fun open(pin: String) = Robolectric.buildActivity(ParentActivity::class.java).setup().get().apply { verify(pin) }

    private fun ParentActivity.verify(pin: String) {
        findViewById<EditText>(R.id.etPinInput).setText(pin)
        findViewById<Button>(R.id.btnVerifyPin).performClick()
    }

    private fun ParentActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun firstPinIsSetThenVerifiedAndSavingClampsAndReachesTheService() {
        // A five-digit PIN fails the format check and puts an error on the input field before any
        // PIN is stored.
        assertEquals("请输入 6 位数字", open("12345").field(R.id.etPinInput).error)
        // No PIN is stored yet, so this one becomes the parent PIN and the settings open with the
        // defaults 20 and 60.
        val first = open("246810")
        assertEquals("246810", h.store.getParentPin())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.layoutParentSettings).visibility)
        assertEquals("20", first.field(R.id.etSessionMinutes).text.toString())
        assertEquals("60", first.field(R.id.etDailyCapMinutes).text.toString())

        first.field(R.id.etSessionMinutes).setText("1")
        first.field(R.id.etDailyCapMinutes).setText("500")
        first.findViewById<RadioButton>(R.id.rbAge79).isChecked = true
        first.findViewById<Switch>(R.id.swVoiceEnabled).isChecked = false
        first.findViewById<Button>(R.id.btnSaveRules).performClick()
        assertTrue(first.isFinishing)
        val saved = h.store.loadRuleConfig()
        // The daily cap of 500 is clamped to 360, the one-minute session is kept, and the saved
        // version reads 2 after this save.
        assertEquals(listOf(1, 360, 2), listOf(saved.sessionMinutes, saved.dailyCapMinutes, saved.version))
        assertEquals("7-9", saved.ageBand)
        assertFalse(saved.voiceEnabled)

        // Now that 246810 is stored, any other six-digit PIN is refused and the settings stay
        // hidden.
        val wrong = open("111111")
        assertEquals("密码错误", wrong.field(R.id.etPinInput).error)
        assertEquals(View.GONE, wrong.findViewById<View>(R.id.layoutParentSettings).visibility)

        // With the saved one-minute session, 62 seconds on a managed app reach QUIZ, so the
        // service reads the rule this form saved.
        h.start().front("com.video.app").seconds(62)
        assertEquals(TimerState.QUIZ, h.usage().state)
    }

    @Test
    fun exitDeepControlShowsOnlyForDeviceOwnerAndLiftsPolicies() {
        // Without device ownership the exit button stays gone even after a correct PIN.
        assertEquals(View.GONE, open("246810").findViewById<View>(R.id.btnExitDeepControl).visibility)
        val dpm = h.app.getSystemService(DevicePolicyManager::class.java)
        val admin = ElnotraDeviceAdminReceiver.componentName(h.app)
        shadowOf(dpm).setDeviceOwner(admin)
        ElnotraDeviceAdminReceiver.applyDeepControlPolicies(h.app)
        val activity = Robolectric.buildActivity(ParentActivity::class.java).setup().get()
        val exit = activity.findViewById<Button>(R.id.btnExitDeepControl)
        // As device owner, the button stays hidden until the PIN is verified.
        assertFalse(exit.isShown)
        activity.verify("246810")
        assertTrue(exit.isShown)
        exit.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the dialog's positive button. After that, uninstall
        // blocking is lifted and the button is GONE.
        h.seconds(0)
        assertFalse(dpm.isUninstallBlocked(admin, h.app.packageName))
        assertEquals(View.GONE, exit.visibility)
    }
}
