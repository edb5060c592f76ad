package com.elnotra.screentime

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver
import com.elnotra.screentime.ui.MainActivity
import com.elnotra.screentime.ui.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun boundDeviceAsksForTheParentPinFirst() {
        LocalStore(app).setDeviceToken("tok")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun open(pin: String) {
            home.findViewById<Button>(R.id.btnOpenWizard).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            (shadowOf(dialog).view as EditText).apply { assertFalse(hint.contains("123456")) }.setText(pin)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        open("000000")
        assertEquals("家长密码错误", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        open("123456")
        assertEquals(WizardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun checklistButtonsAndDone() {
        val controller = Robolectric.buildActivity(WizardActivity::class.java).setup()
        val wizard = controller.get()
        val hint = wizard.findViewById<TextView>(R.id.tvWizardHint)
        assertTrue(hint.text.startsWith("1. 悬浮窗权限（必开）：待开启"))
        assertEquals("深度管控模式（可选）：未开通", wizard.findViewById<TextView>(R.id.tvDeepModeStatus).text.toString())

        wizard.findViewById<Button>(R.id.btnGrantOverlay).performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        wizard.findViewById<Button>(R.id.btnGrantAccessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        wizard.findViewById<Button>(R.id.btnActivateBasicAdmin).performClick()
        val adminIntent = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminIntent.action)
        assertEquals(ElnotraDeviceAdminReceiver.componentName(app),
            adminIntent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))
        wizard.findViewById<Button>(R.id.btnCopyDpmCommand).performClick()
        assertEquals("adb shell dpm set-device-owner com.elnotra.screentime/.receiver.ElnotraDeviceAdminReceiver",
            app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())

        wizard.findViewById<Button>(R.id.btnWizardDone).performClick()
        assertEquals("请先开启「悬浮窗权限」，否则到时间无法弹出答题页。", hint.text.toString())
        assertFalse(wizard.isFinishing)

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(ElnotraDeviceAdminReceiver.componentName(app))
        controller.pause().resume()
        assertTrue(hint.text.startsWith("1. 悬浮窗权限（必开）：已通过"))
        assertEquals("深度管控模式：已开启基础保护（防卸载）", wizard.findViewById<TextView>(R.id.tvDeepModeStatus).text.toString())
        wizard.findViewById<Button>(R.id.btnWizardDone).performClick()
        assertTrue(wizard.isFinishing)
    }
}
