/*
 * Device admin receiver that applies deep-control policies as soon as it is enabled, through
 * companion helpers that act only while the app is device owner. Applying blocks this app's
 * uninstall and adds four user restrictions. Exiting lifts them and then gives up device owner
 * status.
 */
package com.elnotra.screentime.receiver

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager

class ElnotraDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        applyDeepControlPolicies(context)
    }

    /**
     * Android shows the returned text as a warning in the deactivation dialog, but the text alone
     * does not stop deactivation.
     */
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return "关闭深度管控需要家长密码确认"
    }

    companion object {
        fun componentName(context: Context): ComponentName {
            return ComponentName(context, ElnotraDeviceAdminReceiver::class.java)
        }

        fun isDeviceOwner(context: Context): Boolean {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false
            return dpm.isDeviceOwnerApp(context.packageName)
        }

        /**
         * True means only that device owner status held; runCatching swallows any failing call,
         * which also skips the remaining steps in the block.
         */
        fun applyDeepControlPolicies(context: Context): Boolean {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false
            if (!dpm.isDeviceOwnerApp(context.packageName)) return false
            val admin = componentName(context)
            runCatching {
                dpm.setUninstallBlocked(admin, context.packageName, true)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            }
            return true
        }

        fun exitDeepControlMode(context: Context): Boolean {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return false
            if (!dpm.isDeviceOwnerApp(context.packageName)) return false
            val admin = componentName(context)
            runCatching {
                dpm.setUninstallBlocked(admin, context.packageName, false)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_UNINSTALL_APPS)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_APPS_CONTROL)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
                // Must stay last, because once device owner status is cleared the app can no
                // longer lift the restrictions above.
                dpm.clearDeviceOwnerApp(context.packageName)
            }
            return true
        }
    }
}
