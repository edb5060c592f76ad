/*
 * Drives MainActivity under Robolectric to check the home screen's status texts and when the
 * parent-mode button is shown. It also checks the try-quiz button, which takes one of two paths
 * depending on overlay permission. The second test takes the service intent the activity started,
 * feeds it into a freshly built MonitorService, and reads the quiz stem through Harness.
 */
package com.elnotra.screentime

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.service.MonitorService
import com.elnotra.screentime.ui.MainActivity
import com.elnotra.screentime.ui.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun homeScreenShowsStateAndHidesParentModeOnceBound() {
        // isServiceRunning is a static; services started by earlier tests in this JVM were never destroyed
        Robolectric.buildService(MonitorService::class.java).create().destroy()
        // setup() runs the activity through create, start and resume so its views exist. Idling
        // the main looper then runs any posted work before the texts are read.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertTrue(text(R.id.tvTitle).startsWith("答对啦 · "))
        assertEquals("待启动守护", text(R.id.tvServiceBadge))
        // 20:00 and 0 minutes follow from the default 20-minute session asserted on the next line,
        // with no usage yet in this store.
        assertEquals("本轮剩余 20:00  ·  今日已看 0 分钟", text(R.id.tvHeroMetric))
        assertTrue(text(R.id.tvStatusSummary).contains("年龄段：4-6 岁 | 单次 20 分钟 | 上限 60 分钟"))
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btnParentMode).visibility)

        // Once a device token is stored, one simulated second of main-looper time passes, and the
        // button is then expected to be GONE.
        LocalStore(activity).setDeviceToken("tok")
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.btnParentMode).visibility)
    }

    @Test
    fun tryQuizOpensTheQuizOrWithoutOverlayPermissionTheWizard() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnTestQuizOverlay).performClick()
        // Overlay permission has not been granted at this point, so the click gives this toast and
        // starts WizardActivity instead of the quiz.
        assertEquals("请先开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        assertEquals(WizardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        ShadowSettings.setCanDrawOverlays(true)
        activity.findViewById<Button>(R.id.btnTestQuizOverlay).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(MonitorService.ACTION_TRIGGER_TEST_QUIZ, intent.action)
        // Robolectric does not deliver the started service on its own. The test builds
        // MonitorService with that intent and runs startCommand, and a new Harness then finds the
        // quiz overlay through the window manager.
        Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
        assertTrue(Harness().text(R.id.tvStem).isNotBlank())
    }
}
