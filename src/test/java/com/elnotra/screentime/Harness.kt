package com.elnotra.screentime

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.elnotra.screentime.data.LocalStore
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.service.MonitorService
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The child's device under Robolectric: rules, a front app, the running service and its overlay. */
class Harness {
    val app = RuntimeEnvironment.getApplication()
    val store = LocalStore(app)
    lateinit var controller: ServiceController<MonitorService>

    init {
        MonitorService.settingsGuardGrantedUntilMs = 0L // a static: earlier tests in this JVM may have granted it
    }

    /** Quiet rule: one-minute rounds, no voice, every app managed. */
    fun rule(r: RuleConfig = RuleConfig(sessionMinutes = 1, voiceEnabled = false, readAloudEnabled = false)) = also { store.saveRuleConfig(r) }

    fun start(overlayGranted: Boolean = true) = also {
        ShadowSettings.setCanDrawOverlays(overlayGranted)
        controller = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)
    }

    fun front(pkg: String) = also {
        shadowOf(app.getSystemService(UsageStatsManager::class.java))
            .addEvent(pkg, ShadowSystem.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED)
    }

    fun seconds(n: Long) = also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n)) }

    /** The quiz overlay window, if one is shown (activity windows are passed over). */
    fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.lastOrNull { it.findViewById<View>(R.id.layoutQuizContainer) != null }

    fun text(id: Int): String = overlay()!!.findViewById<TextView>(id).text.toString()

    fun shown(id: Int): Boolean = overlay()?.findViewById<View>(id)?.visibility == View.VISIBLE

    fun tap(id: Int) = also { overlay()!!.findViewById<View>(id).performClick() }

    private val optionIds = listOf(R.id.btnOptionA, R.id.btnOptionB, R.id.btnOptionC, R.id.btnOptionD)

    /** The option texts on screen, without their labels. */
    fun options(): List<String> = optionIds.map { text(it).substringAfter(". ") }

    /** Taps the option with this text; the feedback popup opens. */
    fun pick(optionText: String) = tap(optionIds[options().indexOf(optionText)])

    /** Taps the option with this text, then the popup's button. */
    fun answer(optionText: String) = pick(optionText).tap(R.id.btnFeedbackNext)

    fun usage() = store.loadDailyUsage(1)
}

/** A bank question in the format LocalStore parses. */
fun question(id: String, stem: String, options: List<String>, answerIndex: Int, kp: String = "加法", subject: String = "math", band: String = "4-6", aliases: JSONObject? = null): JSONObject =
    JSONObject().put("id", id).put("ageBand", band).put("subject", subject).put("knowledgePoint", kp).put("difficulty", 1)
        .put("stem", stem).put("options", JSONArray(options)).put("answerIndex", answerIndex).put("explanation", "$stem 的解析")
        .apply { if (aliases != null) put("voice", JSONObject().put("aliases", aliases)) }

fun bank(vararg q: JSONObject): String = JSONArray(q.toList()).toString()
