package com.elnotra.screentime.service

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.elnotra.screentime.R

/**
 * 无障碍服务：上报前台应用，遮罩要求时拦截返回键；
 * 系统设置打开到本应用页面且家长授权已过期时，请 MonitorService 弹出密码锁。
 */
class QuizAccessibilityService : AccessibilityService() {

    companion object {
        @Volatile
        private var connected: Boolean = false

        @Volatile
        private var currentPackageName: String? = null

        @Volatile
        private var blockingBackKey: Boolean = false

        fun isRunning(): Boolean = connected

        fun getCurrentPackageName(): String? = currentPackageName

        fun setBlockingBackKey(blocking: Boolean) {
            blockingBackKey = blocking
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        currentPackageName = pkg
        if (pkg == "com.android.settings" &&
            System.currentTimeMillis() >= MonitorService.settingsGuardGrantedUntilMs &&
            showsThisApp(event)
        ) {
            val guard = Intent(this, MonitorService::class.java).setAction(MonitorService.ACTION_SETTINGS_TAMPER_GUARD)
            runCatching { startService(guard) }
        }
    }

    /** 设置页的标题或窗口内容里出现本应用名称。 */
    private fun showsThisApp(event: AccessibilityEvent): Boolean {
        val appName = getString(R.string.app_name)
        if (event.text.any { it?.contains(appName) == true }) return true
        return runCatching { rootInActiveWindow?.findAccessibilityNodeInfosByText(appName)?.isNotEmpty() == true }
            .getOrDefault(false)
    }

    override fun onKeyEvent(event: KeyEvent): Boolean =
        blockingBackKey && event.keyCode == KeyEvent.KEYCODE_BACK

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        connected = false
        currentPackageName = null
        return super.onUnbind(intent)
    }
}
