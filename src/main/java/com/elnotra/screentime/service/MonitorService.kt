package com.elnotra.screentime.service

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.core.AppWatcher
import com.elnotra.screentime.core.QuestionEngine
import com.elnotra.screentime.core.TimerEngine
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.data.PackStorage
import com.elnotra.screentime.model.ExemptPeriod
import com.elnotra.screentime.model.InputMethod
import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.QuizLogEntry
import com.elnotra.screentime.model.RecognitionStatus
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.network.ApiClient
import com.elnotra.screentime.overlay.QuizOverlayManager
import com.elnotra.screentime.receiver.ElnotraDeviceAdminReceiver
import com.elnotra.screentime.receiver.KeepAliveReceiver
import java.util.Calendar
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MonitorService : Service() {

    companion object {
        const val ACTION_TRIGGER_TEST_QUIZ = "com.elnotra.screentime.ACTION_TRIGGER_TEST_QUIZ"
        const val ACTION_SETTINGS_TAMPER_GUARD = "com.elnotra.screentime.ACTION_SETTINGS_TAMPER_GUARD"

        private const val LOOP_DELAY_MS = 1000L
        private const val NOTIFICATION_ID = 1001

        @Volatile
        var isServiceRunning: Boolean = false
            private set

        // 家长验证通过后，在此时间戳之前进入系统设置不拦截（授予 2 分钟）
        @Volatile
        var settingsGuardGrantedUntilMs: Long = 0L
    }

    private lateinit var store: LocalStore
    private lateinit var packStorage: PackStorage
    private lateinit var appWatcher: AppWatcher
    private lateinit var apiClient: ApiClient
    private lateinit var ruleConfig: RuleConfig
    private lateinit var timerEngine: TimerEngine
    private lateinit var questionEngine: QuestionEngine
    private lateinit var overlayManager: QuizOverlayManager
    @Volatile private var isSubscriptionActive: Boolean = false

    private val mainHandler = Handler(Looper.getMainLooper())

    private var currentQuestion: Question? = null
    private var roundQuizCorrectCount: Int = 0
    private val roundAnsweredIds: MutableSet<String> = mutableSetOf()
    private var lastRuleSyncMs: Long = 0L
    private var lastCommandPollMs: Long = 0L
    private var lastUsageUploadMs: Long = 0L
    private var lastAppsUploadMs: Long = 0L
    private var lastHealthUploadMs: Long = 0L
    private var screenUseSecondsToday: Int = 0
    private var quizSecondsToday: Int = 0
    private var lastUploadedSecondsToday: Int = 0
    private var lastUploadedScreenUseSec: Int = 0
    private var lastUploadedQuizSec: Int = 0
    private val appUsageSecToday: MutableMap<String, Int> = mutableMapOf()
    private var statsDate: String = ""
    private var isRemoteLocked: Boolean = false
    private var lastGuardCheckMs: Long = 0
    private var practiceTotalQuestions: Int = 0
    private var practiceAnswered: Int = 0
    private var practiceCorrect: Int = 0
    private var inPracticeMode: Boolean = false
    private var showingAppBlockOverlay: Boolean = false
    private var practiceSubjects: List<String> = emptyList()
    private var emergencyDialGraceUntilMs: Long = 0L
    private var appBlockGraceUntilMs: Long = 0L
    @Volatile private var isSyncingPacks: Boolean = false

    private val tickRunnable = object : Runnable {
        override fun run() {
            onLoopTick()
            mainHandler.postDelayed(this, LOOP_DELAY_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = LocalStore(this)
        packStorage = PackStorage(this, store)
        // 未绑定设备时（还没输配对码）视为可用，让首次配对流程能正常走通；
        // 仅当设备已绑定后，才按离线订阅快照判定。
        isSubscriptionActive = if (store.getDeviceToken() != null) store.isSubscriptionActive(false) else true
        appWatcher = AppWatcher(this)
        apiClient = ApiClient(store.getServerBaseUrl("https://api.example"))
        ruleConfig = store.loadRuleConfig()
        val initialState = store.loadDailyUsage(ruleConfig.sessionMinutes)
        rebuildQuestionEngine()

        overlayManager = QuizOverlayManager(
            this,
            onAnswerSubmitted = { question, isCorrect, method, status ->
                handleQuizAnswer(question, isCorrect, method, status)
            },
            onParentPinUnlockMinutes = { minutes ->
                isRemoteLocked = false
                // 授予 2 分钟内免密进入系统设置修改配置
                settingsGuardGrantedUntilMs = System.currentTimeMillis() + 120_000L
                timerEngine.grantParentTemporaryMinutes(minutes)
                overlayManager.dismiss()
            },
            onParentPinUnlockToday = {
                isRemoteLocked = false
                // 授予 2 分钟内免密进入系统设置修改配置
                settingsGuardGrantedUntilMs = System.currentTimeMillis() + 120_000L
                timerEngine.grantParentUnlockToday()
                overlayManager.dismiss()
            },
            validateParentPin = { input ->
                val savedPin = store.getParentPin() ?: "123456"
                savedPin == input
            },
            onEmergencyCallClick = {
                // 拨打紧急电话后 15 秒内不拦截
                emergencyDialGraceUntilMs = System.currentTimeMillis() + 15_000L
                ruleConfig.emergencyPhone
            },
        )
        timerEngine = TimerEngine(
            rule = ruleConfig,
            usage = initialState,
            onStateChanged = { state, snapshot ->
                store.saveDailyUsage(snapshot)
                handleStateTransition(state)
            },
        )

        startForeground(NOTIFICATION_ID, buildNotification())
        // 应用设备管理的深度管控策略
        ElnotraDeviceAdminReceiver.applyDeepControlPolicies(this)
        // 调度保活心跳闹钟
        scheduleKeepAliveHeartbeat(AppConfig.HEARTBEAT_INTERVAL_MS)
        mainHandler.post(tickRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isServiceRunning = true
        ruleConfig = store.loadRuleConfig()
        timerEngine.updateRule(ruleConfig)
        if (intent?.action == ACTION_TRIGGER_TEST_QUIZ) {
            val current = timerEngine.getState()
            if (current.state != TimerState.QUIZ && current.state != TimerState.LOCKED) {
                timerEngine.forceTriggerQuizForTest()
                handleStateTransition(TimerState.QUIZ)
            }
        } else if (intent?.action == ACTION_SETTINGS_TAMPER_GUARD) {
            // 检测到修改权限或停止服务：弹出需家长密码的锁屏
            if (appWatcher.hasOverlayPermission()) {
                overlayManager.showLocked(
                    message = "检测到正在修改「答对啦」权限或停止服务，请输入家长密码",
                    showGoHomeButton = true
                ) {
                    // 关闭遮罩时回到桌面
                    val homeIntent = Intent(Intent.ACTION_MAIN)
                    homeIntent.addCategory(Intent.CATEGORY_HOME)
                    homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try { startActivity(homeIntent) } catch (_: Throwable) {}
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        isServiceRunning = false
        mainHandler.removeCallbacks(tickRunnable)
        overlayManager.release()
        // 被销毁后 1 秒由闹钟重新拉起
        scheduleKeepAliveHeartbeat(1_000L)
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 从最近任务中被清除时，尽快由闹钟重新拉起
        scheduleKeepAliveHeartbeat(500L)
        super.onTaskRemoved(rootIntent)
    }

    private fun scheduleKeepAliveHeartbeat(delayMs: Long) {
        val am = getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(this, KeepAliveReceiver::class.java)
        val pi = PendingIntent.getBroadcast(
            this, 2001, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, pi)
    }

    private fun onLoopTick() {
        val nowMs = System.currentTimeMillis()
        // 1 分钟检查一次我的安全防护。
        if (nowMs - lastGuardCheckMs >= AppConfig.GUARD_CHECK_INTERVAL_MS) {
            lastGuardCheckMs = nowMs
            checkPermissionsHealth()
        }
        // 每 5 秒轮询远程指令
        if (nowMs - lastCommandPollMs >= 5_000L) {
            lastCommandPollMs = nowMs
            pollRemoteCommands()
        }
        // 每 15 秒拉取一次远端最新规则
        if (nowMs - lastRuleSyncMs >= 15_000L) {
            lastRuleSyncMs = nowMs
            syncRemoteRule()
        }
        if (nowMs - lastUsageUploadMs >= 15_000L) {
            lastUsageUploadMs = nowMs
            uploadUsageDelta()
        }
        // 每 15 秒上报一次权限健康状态
        if (nowMs - lastHealthUploadMs >= 15_000L) {
            lastHealthUploadMs = nowMs
            uploadPermissionHealth()
        }
        if (nowMs - lastAppsUploadMs >= 300_000L) {
            lastAppsUploadMs = nowMs
            uploadInstalledApps()
        }
        val today = store.todayDate()
        if (statsDate != today) {
            statsDate = today
            screenUseSecondsToday = 0
            quizSecondsToday = 0
            lastUploadedSecondsToday = 0
            lastUploadedScreenUseSec = 0
            lastUploadedQuizSec = 0
            appUsageSecToday.clear()
        }
        // 设备已绑定但订阅失效时不做任何拦截
        val deviceBound = !store.getDeviceToken().isNullOrBlank()
        if (deviceBound && !isSubscriptionActive) {
            // 远程锁定优先
            if (!isRemoteLocked) {
                if (overlayManager.isShowing) overlayManager.dismiss()
                return
            }
        }
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        val keyguard = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val screenInteractive = powerManager.isInteractive
        val screenOn = screenInteractive && !keyguard.isKeyguardLocked
        val foregroundPkg = appWatcher.currentForegroundPackage()
        // 计时口径：亮屏解锁即在用，无论前台是什么应用都算屏幕使用时长
        if (screenOn) {
            if (!inPracticeMode) {
                if (timerEngine.getState().state != TimerState.QUIZ) {
                    screenUseSecondsToday += 1
                    // 累计单应用使用时长，供单应用限时使用
                    if (!foregroundPkg.isNullOrBlank() && foregroundPkg != packageName) {
                        appUsageSecToday[foregroundPkg] = (appUsageSecToday[foregroundPkg] ?: 0) + 1
                    }
                } else {
                    quizSecondsToday += 1
                }
            } else {
                quizSecondsToday += 1
            }
        }
        val isSettingsLockedFg = foregroundPkg == "com.android.settings" && nowMs >= settingsGuardGrantedUntilMs && !store.getDeviceToken().isNullOrBlank()
        val isAppOverLimit = isAppDailyLimitReached(foregroundPkg, ruleConfig)
        val isBlockedFg = appWatcher.isBlockedAppForeground(ruleConfig) || isAppOverLimit
        val isManagedFg = appWatcher.isManagedAppForeground(ruleConfig)
        timerEngine.onTick(
            isManagedAppForeground = isManagedFg,
            isScreenInteractive = screenInteractive,
            isOnline = true,
            todayDate = store.todayDate(),
        )
        val snapshot = timerEngine.getState()
        store.saveDailyUsage(snapshot)

        // 拨号/通话在前台或紧急拨号宽限期内不拦截
        val inEmergencyDial = appWatcher.isDialerOrInCallForeground() || nowMs < emergencyDialGraceUntilMs
        val lockedPeriodLabel = activeLockedPeriodLabel(ruleConfig)
        if (inEmergencyDial) {
            showingAppBlockOverlay = false
            if (overlayManager.isShowing) overlayManager.dismiss()
        } else if (isRemoteLocked && appWatcher.hasOverlayPermission()) {
            if (!overlayManager.isShowing) {
                overlayManager.showLocked("家长端已远程锁定本设备")
            }
        } else if (lockedPeriodLabel != null && appWatcher.hasOverlayPermission()) {
            // 不可用时段：全屏拦截，按拦截屏记下，到点由下方分支自动解除
            if (!overlayManager.isShowing) {
                showingAppBlockOverlay = true
                overlayManager.showLocked("当前处于「$lockedPeriodLabel」时段，请先休息")
            }
        } else if ((isBlockedFg || isSettingsLockedFg) && appWatcher.hasOverlayPermission() && nowMs >= appBlockGraceUntilMs) {
            // 应用被禁用：全屏拦截，引导切换到其他应用
            if (!(showingAppBlockOverlay && overlayManager.isShowing)) {
                showingAppBlockOverlay = true
                val msg = if (isSettingsLockedFg) "进入「系统设置」需要家长密码验证" else "该应用已被家长设为禁用，请切换其他应用"
                overlayManager.showLocked(msg, showGoHomeButton = true) {
                    // 回到桌面，并给 2.5 秒宽限，避免立即再次弹出
                    showingAppBlockOverlay = false
                    appBlockGraceUntilMs = System.currentTimeMillis() + 2_500L
                    val homeIntent = Intent(Intent.ACTION_MAIN)
                    homeIntent.addCategory(Intent.CATEGORY_HOME)
                    homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try { startActivity(homeIntent) } catch (_: Throwable) {}
                }
            }
        } else {
            if (showingAppBlockOverlay && snapshot.state != TimerState.LOCKED) {
                showingAppBlockOverlay = false
                overlayManager.dismiss()
            }
            if (
                (snapshot.state == TimerState.QUIZ || snapshot.state == TimerState.LOCKED || snapshot.state == TimerState.COOLDOWN) &&
                !overlayManager.isShowing &&
                appWatcher.hasOverlayPermission()
            ) {
                handleStateTransition(snapshot.state)
            } else if (snapshot.state == TimerState.COOLDOWN) {
                overlayManager.showCooldown(snapshot.cooldownRemainingSeconds)
            }
        }
    }

    private fun startRemotePractice(count: Int, subjects: List<String>) {
        if (!appWatcher.hasOverlayPermission()) return
        inPracticeMode = true
        practiceTotalQuestions = count
        practiceAnswered = 0
        practiceCorrect = 0
        // 科目为空时沿用当前规则的科目；只在规则副本上覆盖科目，不改动全局规则
        practiceSubjects = subjects.ifEmpty { ruleConfig.subjects }
        roundAnsweredIds.clear()
        val practiceRule = ruleConfig.copy(subjects = practiceSubjects)
        val snapshot = timerEngine.getState()
        val firstQuestion = questionEngine.nextQuestion(practiceRule, snapshot.currentDifficulty, store.loadQuizLogs())
        if (firstQuestion != null) {
            currentQuestion = firstQuestion
            val cap = ruleConfig.dailyCapMinutes * 60
            val usedToday = timerEngine.totalUsedSeconds()
            val remaining = (cap - usedToday).coerceAtLeast(0) / 60
            overlayManager.showQuiz(firstQuestion, practiceRule, remaining, 1, practiceTotalQuestions)
        } else {
            inPracticeMode = false
        }
    }

    /** 轮询远程指令：解锁/锁定/同步内容包/触发练习，并同步订阅状态、题库黑名单与掌握度账本。 */
    private fun pollRemoteCommands() {
        val token = store.getDeviceToken() ?: return
        thread {
            val result = apiClient.pollCommandsWithStatus(token) ?: return@thread
            mainHandler.post {
                // 1) 同步订阅状态
                if (isSubscriptionActive != result.subscriptionActive) {
                    isSubscriptionActive = result.subscriptionActive
                    store.setSubscriptionActive(result.subscriptionActive)
                    if (!result.subscriptionActive && !isRemoteLocked) {
                        // 订阅失效：关闭当前遮罩
                        if (overlayManager.isShowing) overlayManager.dismiss()
                    }
                }
                // 2) 同步题库黑名单，变化时重建题库
                val localBlocked = packStorage.loadBlockedQuestionIds()
                if (result.blockedQuestionIds != localBlocked) {
                    packStorage.saveBlockedQuestionIds(result.blockedQuestionIds)
                    rebuildQuestionEngine()
                }
                // 2.5) 合并服务端掌握度账本
                val pollChildId = result.childId ?: ruleConfig.childId
                val ledgerChanged = packStorage.mergeServerMastery(
                    pollChildId,
                    result.masteryCounts,
                    result.masteryResetAt,
                )
                // 2.6) 同步掌握度阈值
                if (result.masteryCorrectThreshold != ruleConfig.masteryCorrectThreshold) {
                    ruleConfig = ruleConfig.copy(masteryCorrectThreshold = result.masteryCorrectThreshold)
                    store.saveRuleConfig(ruleConfig)
                }
                // 账本有变化则重建题库；否则若本地有计数高于服务端，推回服务端
                if (ledgerChanged) {
                    rebuildQuestionEngine()
                } else {
                    val localMastery = packStorage.loadMasteryCounts(pollChildId)
                    if (localMastery.any { (id, n) -> n > (result.masteryCounts[id] ?: 0) }) {
                        val resetAtNow = packStorage.loadMasteryResetAt(pollChildId)
                        thread { apiClient.syncMasteryLedger(token, localMastery, resetAtNow) }
                    }
                }
                // 3) 同步内容包：有更新或被移除则后台下载，清理已删除的包
                val localPacks = packStorage.loadInstalledVersions()
                if (result.installedPacks != localPacks) {
                    syncPacksInBackground(token, result.childId, result.installedPacks)
                }
                // 4) 执行远程指令
                if (result.commands.isEmpty()) return@post
                for (cmd in result.commands) {
                    when (cmd.action) {
                        "UNLOCK_TODAY" -> {
                            isRemoteLocked = false
                            timerEngine.grantParentUnlockToday()
                            overlayManager.dismiss()
                        }
                        "LOCK_NOW" -> {
                            isRemoteLocked = true
                            inPracticeMode = false  // 锁定时取消练习
                            overlayManager.showLocked("家长端已远程锁定本设备")
                        }
                        "SYNC_PACKS" -> syncPacksInBackground(token, result.childId, result.installedPacks)
                        "START_PRACTICE" -> {
                            val practiceCount = cmd.count.coerceIn(1, 100)
                            startRemotePractice(practiceCount, cmd.subjects)
                        }
                        "UNLOCK_MINUTES" -> {
                            isRemoteLocked = false
                            timerEngine.grantParentTemporaryMinutes(cmd.minutes)
                            overlayManager.dismiss()
                        }
                    }
                }
            }
        }
    }

    private fun rebuildQuestionEngine() {
        val templates = store.loadQuestions()
        val packQuestions = packStorage.loadAllPackQuestions()
        val blocked = packStorage.loadBlockedQuestionIds()
        val mastery = packStorage.loadMasteryCounts(ruleConfig.childId)
        questionEngine = QuestionEngine(
            allQuestions = templates,
            packQuestions = packQuestions,
            blockedIds = blocked,
            masteryCounts = mastery,
        )
    }

    /** 后台同步内容包：下载缺失/更新的，清理已删除的，完成后重建题库。 */
    private fun syncPacksInBackground(token: String, childId: String?, targetPacks: Map<String, Int>) {
        if (isSyncingPacks) return
        isSyncingPacks = true
        thread {
            try {
                var changed = false
                // 先清理服务端已不含的题包
                val localPacks = packStorage.loadInstalledVersions()
                for (packId in localPacks.keys) {
                    if (!targetPacks.containsKey(packId)) {
                        packStorage.removePack(packId)
                        changed = true
                    }
                }
                // 再下载缺失或版本落后的题包
                for ((packId, targetVersion) in targetPacks) {
                    val localVersion = localPacks[packId] ?: 0
                    if (localVersion < targetVersion) {
                        val pack = apiClient.downloadQuestionPack(token, packId, childId)
                        if (pack != null) {
                            packStorage.saveEncryptedPack(pack.packId, pack.version, pack.questionsJsonArray)
                            changed = true
                        }
                    }
                }
                if (changed) {
                    mainHandler.post { rebuildQuestionEngine() }
                }
            } finally {
                isSyncingPacks = false
            }
        }
    }

    /** 拉取远端最新规则并对比本地版本，下发"年龄/时段/奖励/科目/免检名单/家长 PIN"等变更。 */
    private fun syncRemoteRule() {
        val token = store.getDeviceToken() ?: return
        val childId = ruleConfig.childId
        if (childId == "default_child") return
        thread {
            val res = apiClient.fetchRule(token, childId) ?: return@thread
            val r = res.optJSONObject("rule") ?: return@thread
            val remoteVersion = r.optInt("version", 1)
            if (remoteVersion <= ruleConfig.version) return@thread
            val exempt = mutableListOf<ExemptPeriod>()
            val arr = r.optJSONArray("exemptPeriods")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val p = arr.getJSONObject(i)
                    exempt.add(
                        ExemptPeriod(
                            p.optInt("startHour"), p.optInt("startMinute"),
                            p.optInt("endHour"), p.optInt("endMinute"),
                        ),
                    )
                }
            }
            val subjects = mutableListOf<String>()
            val subArr = r.optJSONArray("subjects")
            if (subArr != null) {
                for (i in 0 until subArr.length()) {
                    val s = subArr.optString(i, "").trim()
                    if (s.isNotEmpty()) subjects.add(s)
                }
            }
            // 解析排程相关字段
            val scheduleMode = r.optString("scheduleMode", "auto")
            val weekendSession = r.optInt("weekendSessionMinutes", 30)
            val weekendCap = r.optInt("weekendDailyCapMinutes", 90)
            val holidaySession = r.optInt("holidaySessionMinutes", 30)
            val holidayCap = r.optInt("holidayDailyCapMinutes", 120)
            val customPeriodsStr = r.optJSONArray("customPeriods")?.toString() ?: "[]"

            // 基于排程模式，在本地选择生效的 sessionMinutes / dailyCapMinutes
            val cal = Calendar.getInstance()
            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            val isWeekend = dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY
            val baseSession = r.optInt("sessionMinutes", ruleConfig.sessionMinutes)
            val baseCap = r.optInt("dailyCapMinutes", ruleConfig.dailyCapMinutes)

            val (effectiveSession, effectiveCap) = when (scheduleMode) {
                "school" -> Pair(baseSession, baseCap)
                "weekend" -> Pair(weekendSession, weekendCap)
                "holiday" -> Pair(holidaySession, holidayCap)
                else -> {
                    // auto：周末用周末配置，否则用基础配置
                    if (isWeekend) Pair(weekendSession, weekendCap) else Pair(baseSession, baseCap)
                }
            }
            val remoteAgeBand = res.optString("ageBand", ruleConfig.ageBand)
            val updated = ruleConfig.copy(
                scheduleMode = scheduleMode,
                weekendSessionMinutes = weekendSession,
                weekendDailyCapMinutes = weekendCap,
                holidaySessionMinutes = holidaySession,
                holidayDailyCapMinutes = holidayCap,
                customPeriodsJson = customPeriodsStr,
                sessionMinutes = effectiveSession,
                rewardMinutes = r.optInt("rewardMinutes", ruleConfig.rewardMinutes),
                dailyCapMinutes = effectiveCap,
                questionsPerUnlock = r.optInt("questionsPerUnlock", ruleConfig.questionsPerUnlock).coerceIn(1, 10),
                masteryCorrectThreshold = r.optInt("masteryCorrectThreshold", ruleConfig.masteryCorrectThreshold).coerceIn(0, 20),
                ageBand = remoteAgeBand,
                exemptPeriods = exempt,
                subjects = if (subjects.isEmpty()) ruleConfig.subjects else subjects,
                monitorAllAppsFallback = r.optBoolean("monitorAllAppsFallback", ruleConfig.monitorAllAppsFallback),
                managedPackages = parsePackageSet(r, "managedPackages"),
                blockedPackages = parsePackageSet(r, "blockedPackages"),
                exemptPackages = parsePackageSet(r, "exemptPackages"),
                emergencyPhone = r.optString("emergencyPhone", ruleConfig.emergencyPhone),
                appDailyLimitsJson = r.optJSONObject("appDailyLimits")?.toString() ?: "{}",
                version = remoteVersion,
            )
            val remotePin = r.optString("parentPin", "").trim()
            // 按新规则的年龄段与科目拉取题库
            val freshQuestions = apiClient.pullQuestionsJson(token, updated.ageBand, updated.subjects)
            mainHandler.post {
                if (remotePin.matches(Regex("^\\d{6}$"))) {
                    store.setParentPin(remotePin)
                }
                ruleConfig = updated
                store.saveRuleConfig(updated)
                timerEngine.updateRule(updated)
                // 更新规则后立即保存当日用量快照
                store.saveDailyUsage(timerEngine.getState())
                if (!freshQuestions.isNullOrBlank()) {
                    store.saveQuestions(freshQuestions)
                    rebuildQuestionEngine()
                }
            }
        }
    }

    private fun parsePackageSet(r: JSONObject, field: String): Set<String> {
        val out = mutableSetOf<String>()
        val arr = r.optJSONArray(field) ?: return out
        for (i in 0 until arr.length()) {
            val s = arr.optString(i, "").trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    /** 上传设备安装的可启动应用列表，供家长端做包名下拉替代手输。 */
    private fun uploadInstalledApps() {
        val token = store.getDeviceToken() ?: return
        thread {
            val apps = appWatcher.listLaunchableApps()
            if (apps.isEmpty()) return@thread
            apiClient.uploadInstalledApps(token, apps)
        }
    }

    private fun uploadPermissionHealth() {
        val token = store.getDeviceToken() ?: return
        val overlay = appWatcher.hasOverlayPermission()
        val usage = appWatcher.hasUsageStatsPermission()
        val accessibility = appWatcher.isAccessibilityEnabled()
        val deviceOwner = runCatching {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.isDeviceOwnerApp(packageName)
        }.getOrDefault(false)
        // 锁定状态：远程锁定/应用拦截屏/当日额度用完/不可用时段任一生效即视为已锁定
        val locked = isRemoteLocked || showingAppBlockOverlay || timerEngine.getState().state == TimerState.LOCKED
            || activeLockedPeriodLabel(ruleConfig) != null
        val foreground = runCatching { appWatcher.currentForegroundPackage().orEmpty() }.getOrDefault("")
        thread {
            apiClient.uploadPermissionHealth(token, overlay, usage, accessibility, deviceOwner, locked, foreground)
        }
    }

    /** 返回当前正卡住（处于不可用时段）的时段标签；无则 null。覆盖跨夜。 */
    private fun activeLockedPeriodLabel(rule: RuleConfig): String? {
        val raw = rule.customPeriodsJson
        if (raw.isNullOrBlank() || raw == "[]") return null
        return try {
            val arr = JSONArray(raw)
            val cal = Calendar.getInstance()
            val nowMin = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                if (!p.optBoolean("enabled", false)) continue
                val s = p.optString("start", "").split(":")
                val e = p.optString("end", "").split(":")
                if (s.size != 2 || e.size != 2) continue
                val sMin = s[0].toInt() * 60 + s[1].toInt()
                val eMin = e[0].toInt() * 60 + e[1].toInt()
                val inPeriod = if (sMin <= eMin) nowMin in sMin until eMin else (nowMin >= sMin || nowMin < eMin)
                if (inPeriod) return p.optString("label", "休息时段")
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    /** 应用单日限时：该包当天已用秒数 ≥ 限额（分钟）即视为达限。 */
    private fun isAppDailyLimitReached(pkg: String?, rule: RuleConfig): Boolean {
        if (pkg.isNullOrBlank() || pkg == packageName) return false
        val raw = rule.appDailyLimitsJson
        if (raw.isNullOrBlank() || raw == "{}") return false
        return try {
            val limitMin = JSONObject(raw).optInt(pkg, 0)
            limitMin > 0 && (appUsageSecToday[pkg] ?: 0) >= limitMin * 60
        } catch (_: Throwable) {
            false
        }
    }

    private fun uploadUsageDelta() {
        val token = store.getDeviceToken() ?: return
        val snapshot = timerEngine.getState()
        val usedDelta = (snapshot.usedSecondsToday - lastUploadedSecondsToday).coerceAtLeast(0)
        val screenDelta = (screenUseSecondsToday - lastUploadedScreenUseSec).coerceAtLeast(0)
        val quizDelta = (quizSecondsToday - lastUploadedQuizSec).coerceAtLeast(0)
        if (usedDelta <= 0 && screenDelta <= 0 && quizDelta <= 0) return
        val targetUsed = snapshot.usedSecondsToday
        val targetScreen = screenUseSecondsToday
        val targetQuiz = quizSecondsToday
        val eventId = "ev_${snapshot.date}_${targetUsed}_${targetScreen}_${targetQuiz}"
        thread {
            val ok = apiClient.uploadUsageEvent(token, eventId, snapshot.date, usedDelta, screenDelta, quizDelta)
            // 基线回到主线程写入；已跨天（计数已清零）则不再写回昨天的基线
            if (ok) mainHandler.post {
                if (timerEngine.getState().date != snapshot.date) return@post
                lastUploadedSecondsToday = targetUsed
                lastUploadedScreenUseSec = targetScreen
                lastUploadedQuizSec = targetQuiz
            }
        }
    }

    private fun checkPermissionsHealth() {
        if (!appWatcher.hasOverlayPermission()) return
        
        // 检查关键权限与功能无障碍是否被人为拔除
        val accessibilityOk = appWatcher.hasUsageStatsPermission() || appWatcher.isAccessibilityEnabled()
        if (!accessibilityOk) {
            overlayManager.showLocked("这个设置被关掉了，请爸爸妈妈来看看（缺少使用情况访问权限）")
        }
    }

    private fun handleStateTransition(state: TimerState) {
        if (!appWatcher.hasOverlayPermission()) return
        val snapshot = timerEngine.getState()
        when (state) {
            TimerState.QUIZ -> {
                val neededCorrectCount = ruleConfig.questionsPerUnlock.coerceIn(1, 10)
                val question =
                    currentQuestion ?: questionEngine.nextQuestion(
                        rule = ruleConfig,
                        targetDifficulty = snapshot.currentDifficulty,
                        logs = store.loadQuizLogs(),
                        excludeQuestionIds = roundAnsweredIds.toSet(),
                    )
                if (question != null) {
                    currentQuestion = question
                    val cap = ruleConfig.dailyCapMinutes * 60
                    val usedToday = timerEngine.totalUsedSeconds()
                    val remaining = (cap - usedToday).coerceAtLeast(0) / 60
                    overlayManager.showQuiz(
                        question = question,
                        rule = ruleConfig,
                        remainingTodayMinutes = remaining,
                        currentIndex = roundQuizCorrectCount + 1,
                        totalCount = neededCorrectCount,
                    )
                } else {
                    roundQuizCorrectCount = 0
                    roundAnsweredIds.clear()
                    timerEngine.onQuizAnswered(isCorrect = true, isOnline = true)
                }
            }
            TimerState.COOLDOWN -> {
                overlayManager.showCooldown(snapshot.cooldownRemainingSeconds)
            }
            TimerState.LOCKED -> {
                roundQuizCorrectCount = 0
                roundAnsweredIds.clear()
                overlayManager.showLocked("今天的时间用完啦，明天再来吧！")
            }
            TimerState.TIMING,
            TimerState.PAUSED,
            TimerState.IDLE,
            -> {
                currentQuestion = null
                roundQuizCorrectCount = 0
                roundAnsweredIds.clear()
                if (!isRemoteLocked && !showingAppBlockOverlay) overlayManager.dismiss()
            }
        }
    }

    private fun handleQuizAnswer(
        question: Question,
        isCorrect: Boolean,
        inputMethod: InputMethod,
        recognitionStatus: RecognitionStatus,
    ) {
        val logEntry =
            QuizLogEntry(
                recordId = UUID.randomUUID().toString(),
                childId = ruleConfig.childId,
                questionId = question.id,
                knowledgePoint = question.knowledgePoint,
                isCorrect = isCorrect,
                inputMethod = inputMethod,
                recognitionStatus = recognitionStatus,
                isCooldown = false,
                answeredAtEpochMs = System.currentTimeMillis(),
            )
        store.appendQuizLog(logEntry)
        // 掌握度：答对且（非语音或语音识别匹配）时按题干计一次，并重建题库
        val stemHash = PackStorage.stemHash(question.subject, question.stem)
        val masteryEligible =
            isCorrect && (inputMethod != InputMethod.VOICE || recognitionStatus == RecognitionStatus.MATCHED)
        if (masteryEligible) {
            packStorage.incrementMastery(ruleConfig.childId, question.subject, question.stem)
            rebuildQuestionEngine()
        }
        // 上传答题记录（附科目、题干与题干指纹）
        val token = store.getDeviceToken()
        if (token != null) {
            thread {
                apiClient.uploadQuizRecord(
                    token = token,
                    recordId = logEntry.recordId,
                    questionId = logEntry.questionId,
                    isCorrect = logEntry.isCorrect,
                    inputMethod = logEntry.inputMethod.wire,
                    recognitionStatus = logEntry.recognitionStatus.wire,
                    subject = question.subject,
                    stem = question.stem,
                    stemHash = stemHash,
                )
            }
        }
        if (inputMethod == InputMethod.VOICE && recognitionStatus != RecognitionStatus.MATCHED) {
            return
        }
        roundAnsweredIds.add(question.id)
        // --- 远程练习模式 ---
        if (inPracticeMode) {
            practiceAnswered++
            if (isCorrect) practiceCorrect++
            if (practiceAnswered >= practiceTotalQuestions) {
                val total = practiceTotalQuestions
                val correctCount = practiceCorrect
                inPracticeMode = false
                currentQuestion = null
                roundAnsweredIds.clear()
                val accuracy = if (total > 0) correctCount * 100 / total else 0
                overlayManager.showLocked(
                    "测验完成！共 $total 题，答对 $correctCount 题（正确率 $accuracy%）",
                    showGoHomeButton = true,
                ) {
                    val homeIntent = Intent(Intent.ACTION_MAIN)
                    homeIntent.addCategory(Intent.CATEGORY_HOME)
                    homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    try { startActivity(homeIntent) } catch (_: Throwable) {}
                }
            } else {
                // 出下一题：使用练习科目，排除已答题
                val practiceRule = ruleConfig.copy(subjects = practiceSubjects)
                val snapshot = timerEngine.getState()
                val nextQuestion = questionEngine.nextQuestion(
                    practiceRule, snapshot.currentDifficulty, store.loadQuizLogs(), roundAnsweredIds.toSet(),
                )
                if (nextQuestion != null) {
                    currentQuestion = nextQuestion
                    val cap = ruleConfig.dailyCapMinutes * 60
                    val usedToday = timerEngine.totalUsedSeconds()
                    val remaining = (cap - usedToday).coerceAtLeast(0) / 60
                    overlayManager.showQuiz(nextQuestion, practiceRule, remaining, practiceAnswered + 1, practiceTotalQuestions)
                } else {
                    inPracticeMode = false
                    overlayManager.dismiss()
                }
            }
            return
        }

        if (isCorrect) {
            val neededCorrectCount = ruleConfig.questionsPerUnlock.coerceIn(1, 10)
            roundQuizCorrectCount += 1
            if (roundQuizCorrectCount >= neededCorrectCount) {
                roundQuizCorrectCount = 0
                roundAnsweredIds.clear()
                currentQuestion = null
                timerEngine.onQuizAnswered(isCorrect = true, isOnline = true)
            } else {
                // 出下一题——排除已答题，保证不重复
                val snapshot = timerEngine.getState()
                val nextQuestion = questionEngine.nextQuestion(
                    rule = ruleConfig,
                    targetDifficulty = snapshot.currentDifficulty,
                    logs = store.loadQuizLogs(),
                    excludeQuestionIds = roundAnsweredIds.toSet(),
                )
                if (nextQuestion != null) {
                    currentQuestion = nextQuestion
                    val cap = ruleConfig.dailyCapMinutes * 60
                    val usedToday = timerEngine.totalUsedSeconds()
                    val remaining = (cap - usedToday).coerceAtLeast(0) / 60
                    overlayManager.showQuiz(
                        question = nextQuestion,
                        rule = ruleConfig,
                        remainingTodayMinutes = remaining,
                        currentIndex = roundQuizCorrectCount + 1,
                        totalCount = neededCorrectCount,
                    )
                    overlayManager.showExplanationHint("答对啦！继续第 ${roundQuizCorrectCount + 1} / $neededCorrectCount 题")
                } else {
                    // 题目耗尽——兜底，直接按答对通过
                    roundQuizCorrectCount = 0
                    roundAnsweredIds.clear()
                    currentQuestion = null
                    timerEngine.onQuizAnswered(isCorrect = true, isOnline = true)
                }
            }
        } else {
            val snapshot = timerEngine.getState()
            // 答错后换一题：排除本题，并传入本题知识点
            currentQuestion =
                questionEngine.nextQuestion(
                    rule = ruleConfig,
                    targetDifficulty = snapshot.currentDifficulty,
                    logs = store.loadQuizLogs(),
                    excludeQuestionIds = setOf(question.id),
                    preferredKnowledgePoint = question.knowledgePoint,
                )
            timerEngine.onQuizAnswered(isCorrect = false, isOnline = true)
        }
    }

    private fun buildNotification(): Notification {
        val channelId = "elnotra_monitor"
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(channelId, "儿童看护服务", NotificationManager.IMPORTANCE_LOW)
        notificationManager.createNotificationChannel(channel)
        return NotificationCompat
            .Builder(this, channelId)
            .setContentTitle("答对啦")
            .setContentText("儿童看护运行中")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setOngoing(true)
            .build()
    }
}
