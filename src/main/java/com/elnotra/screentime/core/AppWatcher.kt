/*
 * Works out which app is in the foreground and checks it against a RuleConfig.
 * currentForegroundPackage prefers the package reported by QuizAccessibilityService. If there is
 * none, it uses the newest resume event from the last few seconds of usage stats, and failing that
 * returns the package it found on an earlier call, kept in lastDetectedPackage. The dialer,
 * blocked and managed checks all build on that lookup, while listLaunchableApps reads launcher
 * entries from PackageManager. The permission helpers report whether the usage-stats, overlay and
 * accessibility sources are available.
 */
package com.elnotra.screentime.core

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.service.QuizAccessibilityService

class AppWatcher(private val context: Context) {

    private val usageStatsManager: UsageStatsManager? =
        context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager

    /**
     * Returned when neither source yields a package, so a quiet event window repeats the last
     * known app instead of reporting none.
     */
    private var lastDetectedPackage: String? = null

    fun hasUsageStatsPermission(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        // Only MODE_ALLOWED counts, so a default or ignored mode reads as no permission.
        return appOps.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            context.packageName
        ) == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(context)

    fun isAccessibilityEnabled(): Boolean = QuizAccessibilityService.isRunning()

    fun currentForegroundPackage(): String? {
        val fromA11y = QuizAccessibilityService.getCurrentPackageName()
        if (!fromA11y.isNullOrBlank()) {
            lastDetectedPackage = fromA11y
            return fromA11y
        }

        // Without the usage stats service or permission, the cached package is returned, which
        // stays null until some source has found one.
        val usm = usageStatsManager ?: return lastDetectedPackage
        if (!hasUsageStatsPermission()) return lastDetectedPackage

        val now = System.currentTimeMillis()
        // Only the last 5 s are scanned, so an app that came forward earlier is found only through
        // the cache.
        val events = usm.queryEvents(now - AppConfig.USAGE_QUERY_WINDOW_MS, now)
        val event = UsageEvents.Event()
        var lastPackage: String? = null
        var lastTime = 0L

        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            @Suppress("DEPRECATION")
            val isResume = event.eventType == UsageEvents.Event.ACTIVITY_RESUMED ||
                event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
            // Using >= lets a later-listed event with an equal timestamp replace an earlier one,
            // so the last resume wins ties.
            if (isResume && event.timeStamp >= lastTime) {
                lastTime = event.timeStamp
                lastPackage = event.packageName
            }
        }

        // An empty window leaves the cache as it was rather than clearing it.
        if (!lastPackage.isNullOrBlank()) {
            lastDetectedPackage = lastPackage
        }
        return lastDetectedPackage
    }

    fun isDialerOrInCallForeground(): Boolean {
        val pkg = currentForegroundPackage() ?: return false
        return pkg in setOf(
            "com.android.dialer",
            "com.google.android.dialer",
            "com.android.incallui",
            "com.android.server.telecom",
            "com.android.phone"
        )
    }

    fun isBlockedAppForeground(rule: RuleConfig): Boolean {
        val pkg = currentForegroundPackage() ?: return false
        // This app and the ignored system packages are never reported as blocked, even if the rule
        // lists them.
        if (pkg == context.packageName) return false
        if (pkg in AppConfig.IGNORED_SYSTEM_PACKAGES) return false
        return pkg in rule.blockedPackages
    }

    /** 本机可启动的应用 [(包名, 名称)]，按名称排序 */
    fun listLaunchableApps(): List<Pair<String, String>> {
        val pm = context.packageManager
        val mainIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        val resolved = pm.queryIntentActivities(mainIntent, 0)
        // Several launcher activities can share one package, and seen keeps only the first one's
        // label.
        val seen = linkedSetOf<String>()
        val results = mutableListOf<Pair<String, String>>()
        for (ri in resolved) {
            val pkg = ri.activityInfo?.packageName ?: continue
            if (pkg == context.packageName) continue
            if (pkg in AppConfig.IGNORED_SYSTEM_PACKAGES) continue
            if (!seen.add(pkg)) continue
            // A missing or blank label falls back to the package name, so every entry has a sort
            // key.
            val label = ri.loadLabel(pm)?.toString()?.trim().orEmpty().ifEmpty { pkg }
            results.add(pkg to label)
        }
        return results.sortedBy { it.second }
    }

    /** 当前前台是否为受管应用（托管列表或兜底监控；豁免与黑名单应用除外） */
    fun isManagedAppForeground(rule: RuleConfig): Boolean {
        val pkg = currentForegroundPackage() ?: return false
        if (pkg == context.packageName) return false
        if (pkg in AppConfig.IGNORED_SYSTEM_PACKAGES) return false
        // Exempt and blocked packages are both excluded, so a blocked app is reported only by
        // isBlockedAppForeground.
        if (pkg in rule.exemptPackages) return false
        if (pkg in rule.blockedPackages) return false
        val managed = rule.managedPackages.ifEmpty { AppConfig.DEFAULT_MANAGED_VIDEO_PACKAGES }
        // With monitorAllAppsFallback on, every package that got past the checks above counts as
        // managed, even one missing from the managed list.
        return rule.monitorAllAppsFallback || pkg in managed
    }
}
