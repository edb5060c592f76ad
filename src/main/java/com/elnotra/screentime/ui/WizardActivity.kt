/*
 * Walks the user through granting the permissions and admin roles the app relies on, and shows
 * which ones are in place. The buttons in onCreate only open system settings screens or copy a
 * command. They do not check the results. onResume re-reads every status each time the activity
 * returns to the front, so coming back from a settings screen refreshes the checklist and the deep
 * control section. The Done button finishes only once the overlay permission is granted.
 */
package com.elnotra.screentime.ui

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.elnotra.screentime.R
import com.elnotra.screentime.core.AppWatcher
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver

class WizardActivity : AppCompatActivity() {

    private lateinit var appWatcher: AppWatcher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wizard)
        appWatcher = AppWatcher(this)

        findViewById<Button>(R.id.btnGrantOverlay).setOnClickListener {
            // The package URI points the overlay settings page at this app rather than at the full
            // app list.
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            startActivity(intent)
        }
        findViewById<Button>(R.id.btnGrantUsageStats).setOnClickListener {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        findViewById<Button>(R.id.btnGrantBattery).setOnClickListener {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
            // runCatching keeps a missing or refused settings screen from crashing the wizard; the
            // tap then simply does nothing.
            runCatching { startActivity(intent) }
        }
        findViewById<Button>(R.id.btnGrantAccessibility).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.btnActivateBasicAdmin).setOnClickListener {
            val admin = ElnotraDeviceAdminReceiver.componentName(this)
            // The system admin activation screen shows the explanation text; the user still has to
            // confirm there.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "开启后可防止孩子直接卸载本应用（仅建议用于孩子使用的设备）")
            }
            runCatching { startActivity(intent) }
        }
        findViewById<Button>(R.id.btnCopyDpmCommand).setOnClickListener {
            // The command names this app's receiver component. It is only copied to the clipboard
            // for the user to run from a computer, not executed here.
            val cmd = "adb shell dpm set-device-owner com.elnotra.screentime/.receiver.ElnotraDeviceAdminReceiver"
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("dpm_cmd", cmd))
            Toast.makeText(this, "已复制激活命令，请在电脑终端执行", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnWizardDone).setOnClickListener {
            // Only the overlay permission blocks finishing; usage access, battery and
            // accessibility are not checked here. The hint text set otherwise is overwritten by
            // the next onResume.
            if (appWatcher.hasOverlayPermission()) finish()
            else findViewById<TextView>(R.id.tvWizardHint).text = "请先开启「悬浮窗权限」，否则到时间无法弹出答题页。"
        }
    }

    /**
     * Runs after onCreate and after every return from a settings screen, keeping the checklist and
     * admin state current.
     */
    override fun onResume() {
        super.onResume()
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // isIgnoringBatteryOptimizations reports whether this package is exempt, so it is read
        // fresh here rather than once.
        val batteryOk = powerManager.isIgnoringBatteryOptimizations(packageName)
        findViewById<TextView>(R.id.tvWizardHint).text = buildString {
            append("1. 悬浮窗权限（必开）：${if (appWatcher.hasOverlayPermission()) "已通过" else "待开启"}\n")
            append("2. 使用情况访问（必开）：${if (appWatcher.hasUsageStatsPermission()) "已通过" else "待开启"}\n")
            append("3. 忽略电池优化（推荐）：${if (batteryOk) "已通过" else "待开启"}\n")
            append("4. 无障碍服务（可选增强）：${if (appWatcher.isAccessibilityEnabled()) "已开启" else "未开启"}")
        }

        // ─── 🚀 深度管控模式状态侦测 ───
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ElnotraDeviceAdminReceiver.componentName(this)
        // Both states are read on every resume, since either can change while the user is in
        // system settings.
        val isOwner = ElnotraDeviceAdminReceiver.isDeviceOwner(this)
        val isAdminActive = dpm.isAdminActive(admin)

        val tvDeepModeStatus = findViewById<TextView>(R.id.tvDeepModeStatus)
        val tvDeepModeGuide = findViewById<TextView>(R.id.tvDeepModeGuide)
        val btnActivateBasicAdmin = findViewById<Button>(R.id.btnActivateBasicAdmin)
        val btnCopyDpmCommand = findViewById<Button>(R.id.btnCopyDpmCommand)

        // The device owner check comes first, so full protection takes precedence over basic admin
        // when both report true.
        when {
            isOwner -> {
                tvDeepModeStatus.text = "深度管控模式：已开启全面保护"
                // The ARGB literal is a Long because it exceeds Int range, so toInt is needed for
                // setTextColor.
                tvDeepModeStatus.setTextColor(0xFF16A34A.toInt())
                tvDeepModeGuide.text = "已锁定以下防绕过保护：\n• 禁止卸载本应用\n• 禁止强行停止服务\n• 禁止修改系统时间与进入安全模式"
                btnActivateBasicAdmin.visibility = View.GONE
                btnCopyDpmCommand.visibility = View.GONE
            }
            isAdminActive -> {
                tvDeepModeStatus.text = "深度管控模式：已开启基础保护（防卸载）"
                tvDeepModeStatus.setTextColor(0xFF2563EB.toInt())
                tvDeepModeGuide.text = "已禁止直接卸载本应用。如需进一步禁止强行停止和修改系统时间，可使用家长端 OTG 线或下方 ADB 命令升级完整深度模式。"
                btnActivateBasicAdmin.visibility = View.GONE
                // With basic admin active, only the upgrade command stays visible, since
                // activation is already done.
                btnCopyDpmCommand.visibility = View.VISIBLE
            }
            else -> {
                tvDeepModeStatus.text = "深度管控模式（可选）：未开通"
                tvDeepModeStatus.setTextColor(0xFF2563EB.toInt())
                tvDeepModeGuide.text = "适用场景：仅推荐给「专门给孩子用的平板/电视」，默认不开启。\n开通方式：\n1. 免电脑 OTG：在家长端「设备管理 -> OTG 免电脑激活」直连孩子设备；\n2. 电脑 ADB：连接电脑执行下方 ADB 命令；\n3. 日常手机可先点下方开启「基础设备保护」。"
                // Neither mode is active, so both ways to enable protection are offered.
                btnActivateBasicAdmin.visibility = View.VISIBLE
                btnCopyDpmCommand.visibility = View.VISIBLE
            }
        }
    }
}
