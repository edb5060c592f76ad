/*
 * Holds app-wide constants and two helpers that classify the device as tv, tablet or phone and
 * turn that code into a display label. The package sets are read by AppWatcher: the default
 * managed set applies only when a rule lists no managed packages, and the ignored set is never
 * reported as blocked or managed and is left out of the launchable-app list.
 */
package com.elnotra.screentime.config

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

object AppConfig {
    const val PRODUCT_NAME = "答对啦"
    const val PRODUCT_SLOGAN = "答对啦，让孩子每天多学一点点"

    const val DEFAULT_API_BASE_URL = "https://app.example"

    const val VOICE_LISTEN_WINDOW_MS = 8_000L
    const val VOICE_MAX_RETRIES = 2

    /**
     * 15 × 60 × 1000 = 900,000 ms, i.e. fifteen minutes.
     */
    const val HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L

    const val OFFLINE_DAILY_CAP_RATIO = 0.9
    const val ANTI_REPEAT_DAYS = 7
    const val MAX_SAME_KP_STREAK = 2
    const val CONSECUTIVE_WRONG_FOR_COOLDOWN = 3
    const val CONSECUTIVE_WRONG_FOR_DOWNGRADE = 2
    const val CONSECUTIVE_RIGHT_FOR_UPGRADE = 3
    const val COOLDOWN_SECONDS = 120

    /**
     * AppWatcher.isManagedAppForeground uses this set only when the rule's managedPackages is
     * empty.
     */
    val DEFAULT_MANAGED_VIDEO_PACKAGES: Set<String> = setOf(
        "tv.danmaku.bili",
        "com.bilibili.tv",
        "com.qiyi.video",
        "com.gitvvideo",
        "com.tencent.qqlive",
        "com.ktcp.video",
        "com.youku.phone",
        "com.hunantv.imgo.activity",
        "com.ss.android.ugc.aweme",
        "com.smile.gifmaker",
        "com.google.android.youtube",
        "com.google.android.youtube.tv"
    )

    val IGNORED_SYSTEM_PACKAGES: Set<String> = setOf(
        "com.android.systemui",
        "com.android.settings",
        "com.android.dialer",
        "com.android.contacts",
        "com.android.messaging",
        "app.lawnchair",
        "com.android.launcher3",
        "com.elnotra.parent",
        "com.google.android.inputmethod.latin",
        "com.sohu.inputmethod.sogou",
        "com.baidu.input"
    )

    /**
     * How far back AppWatcher scans usage events when the accessibility service reports no
     * package.
     */
    const val USAGE_QUERY_WINDOW_MS = 5_000L
    const val POLL_INTERVAL_MS = 1_000L
    const val GUARD_CHECK_INTERVAL_MS = 60_000L

    fun detectDevicePlatform(context: Context): String {
        val uiManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val uiMode = uiManager?.currentModeType
        val pm = context.packageManager
        // Any one of the UI mode check or the two leanback feature checks is enough for tv, and tv
        // is decided before any screen-size test.
        val isTv = uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature("android.software.leanback")
        if (isTv) return "tv"

        val cfg = context.resources.configuration
        val swDp = cfg.smallestScreenWidthDp
        // A smallest width of 600 dp or more counts as a tablet whatever the physical size.
        if (swDp >= 600) return "tablet"

        // Fall back to the physical diagonal size in inches
        val dm = context.resources.displayMetrics
        // Pixels divided by dots per inch gives inches, and coerceAtLeast(1f) keeps a zero dpi
        // from giving an infinite or NaN size; e.g. 1080×2400 px at 400 dpi gives 2.7 × 6.0 in, a
        // diagonal of about 6.58, so phone.
        val wIn = dm.widthPixels / dm.xdpi.coerceAtLeast(1f)
        val hIn = dm.heightPixels / dm.ydpi.coerceAtLeast(1f)
        val diag = Math.sqrt((wIn * wIn + hIn * hIn).toDouble())
        return if (diag >= 7.0) "tablet" else "phone"
    }

    /**
     * Any code other than tv or tablet, including unknown strings, gets the phone label.
     */
    fun platformLabel(platform: String): String = when (platform) {
        "tv" -> "电视"
        "tablet" -> "平板"
        else -> "手机"
    }
}
