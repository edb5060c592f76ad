package com.elnotra.screentime

import android.content.Intent
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.service.MonitorService
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BlockingTest {
    private val h = Harness()
    private val quiet = RuleConfig(voiceEnabled = false, readAloudEnabled = false)

    @Test
    fun blockedAppGetsBlockScreenWhoseButtonGoesHomeWithGrace() {
        h.rule(quiet.copy(blockedPackages = setOf("com.game"))).start().front("com.game").seconds(2)
        assertEquals("该应用已被家长设为禁用，请切换其他应用", h.text(R.id.tvLockedMessage))
        assertTrue(h.shown(R.id.btnGoHome))
        h.tap(R.id.btnGoHome)
        assertNull(h.overlay())
        assertTrue(shadowOf(h.app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        h.seconds(2)
        assertNull(h.overlay())
        h.seconds(2)
        assertEquals("该应用已被家长设为禁用，请切换其他应用", h.text(R.id.tvLockedMessage))
    }

    @Test
    fun appPastItsDailyLimitIsBlockedButTheDialerNeverIs() {
        h.rule(quiet.copy(appDailyLimitsJson = """{"com.video.app":1}""")).start().front("com.video.app").seconds(59)
        assertNull(h.overlay())
        h.seconds(2)
        assertEquals("该应用已被家长设为禁用，请切换其他应用", h.text(R.id.tvLockedMessage))
        h.front("com.android.dialer").seconds(1)
        assertNull(h.overlay())
    }

    @Test
    fun settingsOnAPaidBoundDeviceAndTamperGuardAskForThePin() {
        h.store.setDeviceToken("tok")
        h.store.setSubscriptionActive(true)
        h.app.getSharedPreferences("elnotra_store", 0).edit().putString("api_base_url", "http://127.0.0.1:9").commit()
        h.rule(quiet).start().front("com.android.settings").seconds(2)
        assertEquals("进入「系统设置」需要家长密码验证", h.text(R.id.tvLockedMessage))
        h.tap(R.id.btnGoHome)
        h.controller.withIntent(Intent(MonitorService.ACTION_SETTINGS_TAMPER_GUARD)).startCommand(0, 2)
        assertEquals("检测到正在修改「答对啦」权限或停止服务，请输入家长密码", h.text(R.id.tvLockedMessage))
        assertTrue(h.shown(R.id.layoutLockedContainer) && h.shown(R.id.tvToggleParentUnlock))
    }

    @Test
    fun enabledLockedPeriodShowsAndLiftsWhenItEnds() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        fun period(label: String, enabled: Boolean) =
            JSONObject().put("label", label).put("enabled", enabled).put("start", "%02d:00".format((hour + 2) % 24)).put("end", "%02d:00".format((hour + 1) % 24))
        h.rule(quiet.copy(customPeriodsJson = JSONArray(listOf(period("午休", false))).toString())).start().seconds(2)
        assertNull(h.overlay())
        h.rule(quiet.copy(customPeriodsJson = JSONArray(listOf(period("午休", false), period("睡觉", true))).toString()))
        h.controller.startCommand(0, 2)
        h.seconds(2)
        assertEquals("当前处于「睡觉」时段，请先休息", h.text(R.id.tvLockedMessage))
        h.rule(quiet)
        h.controller.startCommand(0, 3)
        h.seconds(2)
        assertNull(h.overlay())
    }
}
