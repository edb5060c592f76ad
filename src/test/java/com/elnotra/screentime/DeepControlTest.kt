package com.elnotra.screentime

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.UserManager
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepControlTest {
    private val h = Harness()
    private val dpm = h.app.getSystemService(DevicePolicyManager::class.java)
    private val admin = ElnotraDeviceAdminReceiver.componentName(h.app)
    private val restrictions = listOf(
        UserManager.DISALLOW_UNINSTALL_APPS, UserManager.DISALLOW_APPS_CONTROL, UserManager.DISALLOW_CONFIG_DATE_TIME, UserManager.DISALLOW_SAFE_BOOT,
    )

    private fun applied(): Boolean {
        val um = h.app.getSystemService(UserManager::class.java)
        val any = dpm.isUninstallBlocked(admin, h.app.packageName) || restrictions.any { um.hasUserRestriction(it) }
        assertEquals(any, dpm.isUninstallBlocked(admin, h.app.packageName) && restrictions.all { um.hasUserRestriction(it) })
        return any
    }

    @Test
    fun basicAdminWithoutDeviceOwnerAppliesNothing() {
        shadowOf(dpm).setActiveAdmin(admin)
        ElnotraDeviceAdminReceiver().onEnabled(h.app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        h.rule().start()
        assertFalse(applied())
        assertEquals("关闭深度管控需要家长密码确认", ElnotraDeviceAdminReceiver().onDisableRequested(h.app, Intent()))
    }

    @Test
    fun deviceOwnerGetsPoliciesOnEnableAndExitLiftsThem() {
        shadowOf(dpm).setDeviceOwner(admin)
        ElnotraDeviceAdminReceiver().onEnabled(h.app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        assertTrue(applied())
        assertTrue(ElnotraDeviceAdminReceiver.exitDeepControlMode(h.app))
        assertFalse(applied())
    }

    @Test
    fun serviceStartAppliesPoliciesForDeviceOwner() {
        shadowOf(dpm).setActiveAdmin(admin)
        shadowOf(dpm).setDeviceOwner(admin)
        h.rule().start()
        assertTrue(applied())
    }
}
