/*
 * Main screen of the screen-time app. It opens the wizard, binding and parent screens, starts
 * MonitorService in the foreground, and shows a status panel that refreshes once per second while
 * the activity is resumed. Rules, the device token and daily usage are read from LocalStore.
 * Service state is shared through MonitorService's static fields isServiceRunning and
 * settingsGuardGrantedUntilMs. store and appWatcher are assigned in onCreate, so onResume and
 * refreshStatus can rely on them.
 */
package com.elnotra.screentime.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.elnotra.screentime.R
import com.elnotra.screentime.core.AppWatcher
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver
import com.elnotra.screentime.service.MonitorService

class MainActivity : AppCompatActivity() {
    private lateinit var store: LocalStore
    private lateinit var appWatcher: AppWatcher
    /**
     * Bound to the main looper, so refreshRunnable runs on the UI thread, where views may be
     * changed.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshStatus()
            // The runnable reschedules itself every 1000 ms, and only removeCallbacks in onPause
            // stops the loop.
            uiHandler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // These lateinit fields must be set before onResume runs refreshStatus, or the first
        // refresh throws UninitializedPropertyAccessException.
        store = LocalStore(this)
        appWatcher = AppWatcher(this)

        findViewById<TextView>(R.id.tvTitle).text = "答对啦 · 答对啦，让孩子每天多学一点点"

        findViewById<Button>(R.id.btnOpenWizard).setOnClickListener {
            requireParentPinIfBound {
                startActivity(Intent(this, WizardActivity::class.java))
            }
        }

        findViewById<Button>(R.id.btnStartMonitor).setOnClickListener {
            ContextCompat.startForegroundService(this, Intent(this, MonitorService::class.java))
            Toast.makeText(this, "儿童看护已在后台守护", Toast.LENGTH_SHORT).show()
            // The task goes to the back, then the home intent brings up the launcher, so the child
            // lands on the home screen with the service running.
            moveTaskToBack(true)
            val home = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(home)
        }

        findViewById<Button>(R.id.btnParentMode).setOnClickListener {
            startActivity(Intent(this, ParentActivity::class.java))
        }

        findViewById<Button>(R.id.btnTestQuizOverlay).setOnClickListener {
            // The test quiz needs overlay permission. Without it the user is sent to the wizard
            // and the service is not started.
            if (!appWatcher.hasOverlayPermission()) {
                Toast.makeText(this, "请先开启悬浮窗权限", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, WizardActivity::class.java))
                return@setOnClickListener
            }
            val intent = Intent(this, MonitorService::class.java).apply {
                // This action is what sets this start apart from the plain service start done by
                // btnStartMonitor.
                action = MonitorService.ACTION_TRIGGER_TEST_QUIZ
            }
            ContextCompat.startForegroundService(this, intent)
        }

        findViewById<Button>(R.id.btnBindParent).setOnClickListener {
            requireParentPinIfBound {
                startActivity(Intent(this, BindActivity::class.java))
            }
        }
    }

    /** 已绑定时进入设置/绑定页前，要求输入家长 PIN；未绑定不拦截。 */
    private fun requireParentPinIfBound(onGranted: () -> Unit) {
        // A null or blank token means the device is not bound, so the gate runs onGranted at once.
        val current = store.getDeviceToken()
        if (current.isNullOrBlank()) {
            onGranted()
            return
        }
        val et = EditText(this).apply {
            hint = "请输入 6 位家长密码"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("家长身份验证")
            .setView(et)
            .setPositiveButton("确认") { _, _ ->
                val expected = store.getParentPin() ?: "123456"
                // Surrounding whitespace is trimmed, then the input must match the expected PIN
                // exactly.
                if (et.text.toString().trim() == expected) {
                    // Stamps a 120000 ms window into a static field that MonitorService owns. For
                    // example, a grant at time T lasts until T + 120000.
                    MonitorService.settingsGuardGrantedUntilMs = System.currentTimeMillis() + 2 * 60_000L
                    onGranted()
                } else {
                    // On a wrong PIN the dialog closes and onGranted is never called, so the user
                    // has to tap again to retry.
                    Toast.makeText(this, "家长密码错误", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun ensureMonitorRunningIfReady() {
        val token = store.getDeviceToken()
        val bound = !token.isNullOrBlank()
        // Detection needs either usage-stats access or the accessibility service, and one of the
        // two is enough.
        val canDetect = appWatcher.hasUsageStatsPermission() || appWatcher.isAccessibilityEnabled()
        // An unbound device never auto-starts the service, whatever permissions it has.
        if (!bound) return
        if (appWatcher.hasOverlayPermission() && canDetect && !MonitorService.isServiceRunning) {
            // Any exception from the foreground start is discarded, so onResume carries on and the
            // UI still refreshes.
            runCatching {
                ContextCompat.startForegroundService(this, Intent(this, MonitorService::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        ensureMonitorRunningIfReady()
        // Uses post rather than postDelayed, so the first refresh happens right away instead of
        // after a second.
        uiHandler.post(refreshRunnable)
    }

    override fun onPause() {
        // Removed before super.onPause, so no refresh runs while the activity is hidden and the
        // handler no longer holds the activity.
        uiHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    private fun refreshStatus() {
        val rule = store.loadRuleConfig()
        // Usage depends on the session length, so the rule has to be loaded first.
        val usage = store.loadDailyUsage(rule.sessionMinutes)
        val bound = !store.getDeviceToken().isNullOrBlank()
        // Once the device is bound, the parent-mode button is hidden.
        findViewById<Button>(R.id.btnParentMode).visibility =
            if (bound) View.GONE else View.VISIBLE
        val serviceOn = MonitorService.isServiceRunning
        val overlayOk = if (appWatcher.hasOverlayPermission()) "已开启" else "未开启(必开)"
        val usageOk = if (appWatcher.hasUsageStatsPermission()) "已开启" else "未开启"
        val a11yOk = if (appWatcher.isAccessibilityEnabled()) "已开启(增强)" else "未开启(可选)"
        val deepOk = if (ElnotraDeviceAdminReceiver.isDeviceOwner(this)) {
            "已开启(禁卸载/禁强停)"
        } else {
            "未开启"
        }

        findViewById<Button>(R.id.btnStartMonitor).text = if (serviceOn) {
            "守护已自动运行 · 点击回到桌面"
        } else {
            "启动儿童看护计时（转入后台）"
        }

        // The when is exhaustive over TimerState, so adding a new state makes this fail to compile
        // until a label is added.
        val stateText = when (usage.state) {
            TimerState.IDLE -> "待机（打开其他应用即开始倒计时）"
            TimerState.TIMING -> "正在倒计时"
            TimerState.PAUSED -> "已暂停（使用受管应用时继续）"
            TimerState.QUIZ -> "答题解锁中"
            TimerState.COOLDOWN -> "答错冷却中"
            TimerState.LOCKED -> "已锁屏"
        }

        val serviceLine = if (serviceOn) "守护运行中 · $stateText" else "待启动守护"
        findViewById<TextView>(R.id.tvServiceBadge).text = serviceLine

        // For example, 125 remaining seconds gives 2 and 5, shown as "02:05".
        val remMin = usage.roundRemainingSeconds / 60
        val remSec = usage.roundRemainingSeconds % 60
        // Minutes used today are truncated, so 119 seconds shows as 1 minute.
        findViewById<TextView>(R.id.tvHeroMetric).text =
            "本轮剩余 %02d:%02d  ·  今日已看 %d 分钟".format(
                remMin,
                remSec,
                usage.usedSecondsToday / 60
            )

        findViewById<TextView>(R.id.tvStatusSummary).text = buildString {
            append("年龄段：${rule.ageBand} 岁 | 单次 ${rule.sessionMinutes} 分钟 | 上限 ${rule.dailyCapMinutes} 分钟")
            append('\n')
            append("悬浮窗：$overlayOk | 使用统计：$usageOk")
            append('\n')
            append("无障碍：$a11yOk")
            append('\n')
            append("深度模式：$deepOk")
        }
    }
}
