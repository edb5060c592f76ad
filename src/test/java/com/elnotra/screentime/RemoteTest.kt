/*
 * Runs MonitorService against a backend started once per class. Each device is paired the same
 * way: request a bind code, confirm it as the parent, store the returned token, and point the app
 * at a URL. Parent actions are posted to the backend, and waitUntil polls for their effect on the
 * overlay, LocalStore or the backend's own data. Covered cases are remote lock and unlock,
 * practice, an unpaid device, a refused poll, rule versions with their bank, packs, blocked ids,
 * mastery, and reports.
 */
package com.elnotra.screentime

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.elnotra.screentime.data.PackStorage
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import com.elnotra.screentime.network.ApiClient
import com.elnotra.screentime.service.MonitorService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    companion object {
        lateinit var backend: BackendStandIn
        /**
         * Shared by every test in the class and incremented on each pairing, so every bind request
         * uses a new device id.
         */
        private var devices = 0

        @BeforeClass @JvmStatic
        fun start() {
            backend = BackendStandIn()
            // Child kid1 with age band 7-9 is created once and is used by most tests.
            backend.call("/parent/children", """{"id":"kid1","nickname":"小明","ageBand":"7-9"}""")
        }

        @AfterClass @JvmStatic
        fun stop() = backend.close()
    }

    private val h = Harness()

    /** Pairs this device with [rule]'s child through the stand-in and points the app at [url]. */
    private fun paired(url: String = backend.baseUrl, rule: RuleConfig = RuleConfig(childId = "kid1", sessionMinutes = 1, voiceEnabled = false, readAloudEnabled = false)) = h.apply {
        // Pairing always talks to backend.baseUrl. Only the app's later polling goes to url, so
        // pairing still succeeds when url refuses connections.
        val api = ApiClient(backend.baseUrl)
        // The !! here and on getBindStatus make the test fail at once if either call returns null.
        val code = api.requestBindCode("device-${devices++}", "phone", "手机")!!.code
        backend.call("/parent/bind/confirm", """{"code":"$code","childId":"${rule.childId}"}""")
        store.setDeviceToken(api.getBindStatus(code)!!.deviceToken)
        backend.pointAppAtIt(app, url)
        // The token and rule are both saved here, and start() is called afterwards, so the service
        // reads both when it starts.
        rule(rule)
    }

    private fun command(json: String) = backend.call("/parent/commands", json)

    /** 测试答题 on the running service; null while the bank has no question for it. */
    private fun trialQuizStem(): String? {
        // withIntent redelivers the test-quiz action to the service that is already running; the
        // overlay is then read if one appeared.
        h.controller.withIntent(Intent(MonitorService.ACTION_TRIGGER_TEST_QUIZ)).startCommand(0, 9)
        return h.overlay()?.let { h.text(R.id.tvStem) }
    }

    @Test
    fun remoteLockAndUnlocksOnAPaidDevice() {
        // UNLOCK_MINUTES leaves the state PAUSED, while UNLOCK_TODAY sets unlockedTodayByParent.
        paired(backend.paidProxy()).start()
        command("""{"action":"LOCK_NOW"}""")
        waitUntil { h.overlay() != null && h.text(R.id.tvLockedMessage) == "家长端已远程锁定本设备" }
        command("""{"action":"UNLOCK_MINUTES","minutes":5}""")
        waitUntil { h.overlay() == null }
        assertEquals(TimerState.PAUSED, h.usage().state)
        command("""{"action":"LOCK_NOW"}""")
        waitUntil { h.overlay() != null }
        command("""{"action":"UNLOCK_TODAY"}""")
        waitUntil { h.overlay() == null }
        assertTrue(h.usage().unlockedTodayByParent)
    }

    @Test
    fun remotePracticeAsksNQuestionsThenSummarises() {
        paired(backend.paidProxy()).start()
        command("""{"action":"START_PRACTICE","count":2,"subjects":["math"]}""")
        // Option A is tapped whether or not it is right, so only the summary's prefix is checked.
        // Three seconds later the locked container is shown.
        waitUntil { h.overlay() != null && h.shown(R.id.layoutQuizContainer) }
        assertEquals("答对啦 · 第 1 / 2 题", h.text(R.id.tvAppHeader))
        h.tap(R.id.btnOptionA).tap(R.id.btnFeedbackNext)
        assertEquals("答对啦 · 第 2 / 2 题", h.text(R.id.tvAppHeader))
        h.tap(R.id.btnOptionA).tap(R.id.btnFeedbackNext)
        assertTrue(h.text(R.id.tvLockedMessage).startsWith("测验完成！共 2 题，答对 "))
        h.seconds(3)
        assertTrue(h.shown(R.id.layoutLockedContainer))
    }

    @Test
    fun unpaidDeviceKeepsOnlyTheRemoteLock() {
        // The device is marked subscribed before start, and the flag is expected to turn false
        // after contacting the backend. A blocked com.game in front then brings no overlay, while
        // LOCK_NOW still locks.
        paired(rule = RuleConfig(childId = "kid1", blockedPackages = setOf("com.game"))).apply { store.setSubscriptionActive(true) }.start().front("com.game")
        waitUntil { !h.store.isSubscriptionActive(true) }
        h.seconds(2)
        assertTrue(h.overlay() == null)
        command("""{"action":"LOCK_NOW"}""")
        waitUntil { h.overlay() != null && h.text(R.id.tvLockedMessage) == "家长端已远程锁定本设备" }
    }

    @Test
    fun aRefusedPollLeavesTheServiceRunning() {
        // Binding port 0 and closing the socket yields a port with nothing listening, so polls are
        // refused. After 10 seconds the service still times and the subscription flag stays true.
        paired(url = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}", rule = RuleConfig(childId = "kid1"))
        h.store.setSubscriptionActive(true)
        h.start().front("com.video.app").seconds(10)
        assertEquals(TimerState.TIMING, h.usage().state)
        assertTrue(h.store.isSubscriptionActive())
    }

    @Test
    fun newerRuleVersionIsAppliedWithItsQuestionBankAndAnOlderOneIsNot() {
        // b1 is math and b2 is general, both 7-9. The rule's subjects list only math, so b1 alone
        // is expected locally.
        backend.call("/parent/bank", JSONObject().put("questions", JSONArray(listOf(
            question("b1", "7 × 8 = ？", listOf("54", "56", "58", "64"), 1, band = "7-9"),
            question("b2", "小狗叫声？", listOf("汪", "喵", "咩", "哞"), 0, subject = "general", band = "7-9"),
        ))).toString())
        val rule = JSONObject("""{"version":5,"scheduleMode":"holiday","holidaySessionMinutes":40,"holidayDailyCapMinutes":150,
            "rewardMinutes":7,"subjects":["math"],"blockedPackages":["com.game"],"appDailyLimits":{"com.video.app":30},
            "customPeriods":[{"label":"睡觉","start":"21:00","end":"07:00","enabled":true}],"parentPin":"135790"}""")
        // In holiday mode the applied session and cap are expected to equal the holiday values 40
        // and 150. The rule carries no ageBand, yet 7-9 is expected, which matches how kid1 was
        // created.
        backend.call("/parent/rule", JSONObject().put("childId", "kid1").put("rule", rule).toString())
        paired().start()
        waitUntil { h.store.loadRuleConfig().version == 5 }
        val applied = h.store.loadRuleConfig()
        assertEquals(listOf(40, 150, 7), listOf(applied.sessionMinutes, applied.dailyCapMinutes, applied.rewardMinutes))
        assertEquals("7-9", applied.ageBand)
        assertEquals(setOf("com.game"), applied.blockedPackages)
        assertEquals(30, JSONObject(applied.appDailyLimitsJson).getInt("com.video.app"))
        assertEquals("睡觉", JSONArray(applied.customPeriodsJson).getJSONObject(0).getString("label"))
        // The parentPin sent in the rule becomes the stored parent PIN.
        assertEquals("135790", h.store.getParentPin())
        waitUntil { h.store.loadQuestions().map { it.id } == listOf("b1") }
        assertEquals("7 × 8 = ？", trialQuizStem())

        // put changes the same JSONObject, so this sends version 4 with rewardMinutes 1. After 16
        // simulated seconds, half a real second for the network, and one more second,
        // rewardMinutes is still 7.
        backend.call("/parent/rule", JSONObject().put("childId", "kid1").put("rule", rule.put("version", 4).put("rewardMinutes", 1)).toString())
        h.seconds(16)
        Thread.sleep(500)
        h.seconds(1)
        assertEquals(7, h.store.loadRuleConfig().rewardMinutes)
    }

    @Test
    fun aRuleWithNoQuestionsOnTheServerKeepsTheLocalBank() {
        // Nothing was posted to the bank for kid2, so the local bank keeps its 12 questions and
        // the trial quiz still finds one.
        backend.call("/parent/rule", """{"childId":"kid2","rule":{"version":2,"subjects":["chinese"]}}""")
        paired(rule = RuleConfig(childId = "kid2")).start()
        waitUntil { h.store.loadRuleConfig().version == 2 }
        assertEquals(12, h.store.loadQuestions().size)
        assertTrue(trialQuizStem() != null)
    }

    @Test
    fun packsBlockedIdsAndMasteryFollowTheBackend() {
        // The broken pack's questions field is a string, not a list, and only pk1 is expected to
        // install, at version 1.
        backend.call("/parent/blocked", """{"ids":["s46_english_01","s79_english_01"]}""")
        backend.call("/parent/packs", JSONObject().put("id", "pk1").put("version", 1)
            .put("questions", JSONArray(listOf(question("pk1_1", "apple 是什么？", listOf("苹果", "香蕉", "梨", "桃"), 0, subject = "english")))).toString())
        backend.call("/parent/packs", """{"id":"broken","version":1,"questions":"not a list"}""")
        paired(rule = RuleConfig(childId = "kid1", subjects = listOf("english"))).start()
        val packs = PackStorage(h.app, h.store)
        waitUntil { packs.loadInstalledVersions() == mapOf("pk1" to 1) }
        // Read as ISO-8859-1, the stored pack file does not contain the text apple.
        assertFalse(File(h.app.filesDir, "packs/pk1.enc").readText(Charsets.ISO_8859_1).contains("apple"))
        waitUntil { trialQuizStem() == "apple 是什么？" }

        h.tap(R.id.tvToggleParentUnlock)
        val hash = PackStorage.stemHash("english", "apple 是什么？")
        h.answer("苹果")
        // The right answer reaches the backend as count 1 under the stem hash. A reset on the
        // backend then empties the local counts for kid1.
        waitUntil { backend.call("/parent/mastery?childId=kid1").getJSONObject("counts").optInt(hash) == 1 }
        backend.call("/parent/mastery/reset", """{"childId":"kid1"}""")
        waitUntil { packs.loadMasteryCounts("kid1").isEmpty() }

        // Withdrawing both packs, the broken one included, leaves nothing installed and deletes
        // pk1's file.
        backend.call("/parent/packs/withdraw", """{"id":"pk1"}""")
        backend.call("/parent/packs/withdraw", """{"id":"broken"}""")
        waitUntil { packs.loadInstalledVersions().isEmpty() }
        assertFalse(File(h.app.filesDir, "packs/pk1.enc").exists())
    }

    @Test
    fun reportsReachTheBackend() {
        val launcher = ComponentName("com.video.app", "com.video.app.Main")
        // Gives com.video.app a launcher activity; the apps section of the report is expected to
        // contain this package.
        shadowOf(h.app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(h.app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        paired(backend.paidProxy()).start()
        waitUntil { h.store.isSubscriptionActive() }
        h.front("com.video.app").seconds(62)
        val stem = h.text(R.id.tvStem)
        h.tap(R.id.btnOptionA).tap(R.id.btnFeedbackNext)
        // 300 simulated seconds pass before polling. The last quiz record must match the stem, and
        // its hash must equal stemHash of its subject and stem. Usage must total at least 60
        // seconds, and health must report overlay true.
        h.seconds(300)
        waitUntil {
            val r = backend.call("/parent/reports")
            r.getJSONArray("quizRecords").length() > 0 && r.getJSONObject("apps").length() > 0 && r.getJSONObject("health").length() > 0
        }
        val reports = backend.call("/parent/reports")
        val records = reports.getJSONArray("quizRecords")
        val record = records.getJSONObject(records.length() - 1)
        assertEquals(stem, record.getString("stem"))
        assertEquals(PackStorage.stemHash(record.getString("subject"), stem), record.getString("stemHash"))
        assertTrue((0 until reports.getJSONArray("usage").length()).sumOf { reports.getJSONArray("usage").getJSONObject(it).getInt("usedSeconds") } >= 60)
        assertTrue(reports.getJSONObject("health").toString().contains("\"overlay\":true"))
        assertTrue(reports.getJSONObject("apps").toString().contains("com.video.app"))
    }
}
