/*
 * Registers a speech recognition service and Chinese text-to-speech. It then seeds one question
 * whose option 2 has the voice alias 两个 and starts a rule with default voice settings until the
 * quiz shows. say hands a recognition result to the latest recognizer and drains the looper. The
 * tests cover reading aloud, confirming a partial answer, and the unclear-speech path.
 */
package com.elnotra.screentime

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.elnotra.screentime.model.InputMethod
import com.elnotra.screentime.model.RecognitionStatus
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceQuizTest {
    private val h = Harness()

    @Before
    fun quizWithVoice() {
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        // SpeechRecognizer finds recognizers through services that declare
        // RecognitionService.SERVICE_INTERFACE, so this registration makes one available.
        shadowOf(h.app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(h.app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        h.store.saveQuestions(bank(question("q1", "1 + 1 = ？", listOf("2", "3", "4", "5"), 0, aliases = JSONObject().put("2", JSONArray(listOf("两个"))))))
        // Only sessionMinutes is set, so voice and read-aloud keep their RuleConfig defaults,
        // unlike Harness's quiet default rule.
        h.rule(RuleConfig(sessionMinutes = 1)).start()
        // Initialization of the last TextToSpeech is completed by hand with SUCCESS before the
        // quiz appears, so the stem can be spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        h.front("com.video.app").seconds(62)
        assertEquals(TimerState.QUIZ, h.usage().state)
    }

    private fun say(text: String) {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        h.seconds(0)
    }

    @Test
    fun readsAloudAndConfirmsAPartialAnswer() {
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList
        assertTrue(spoken.contains("题目：1 + 1 = ？"))
        // Exactly five utterances are recorded, one of them the stem line.
        assertEquals(5, spoken.size)
        // The label is taken from where option 2 sits on screen rather than assumed to be A.
        val label = listOf("A", "B", "C", "D")[h.options().indexOf("2")]

        // The phrase contains the alias 两个, so the answer is not taken outright and a confirmation
        // for that label is asked. Saying 是 then closes the overlay and logs one correct VOICE
        // answer.
        say("我数了一下是两个吧")
        assertEquals("你说的是 $label 吗？", h.text(R.id.tvVoiceHint))
        say("是")
        assertNull(h.overlay())
        val log = h.store.loadQuizLogs().single()
        assertTrue(log.isCorrect)
        assertEquals(InputMethod.VOICE, log.inputMethod)
    }

    @Test
    fun unclearSpeechRetriesTwiceThenAsksForTouchWithoutCountingWrong() {
        // Each unclear result is logged as UNCLEAR. After the third one, touch input is requested,
        // consecutiveWrongInRound stays 0 and the state remains QUIZ.
        say("呃")
        assertEquals("我没听清，再说一次吧", h.text(R.id.tvVoiceHint))
        say("呃")
        say("呃")
        assertEquals("请用遥控器方向键或触屏选择（不算答错）", h.text(R.id.tvVoiceHint))
        assertEquals(3, h.store.loadQuizLogs().count { it.recognitionStatus == RecognitionStatus.UNCLEAR })
        assertEquals(0, h.usage().consecutiveWrongInRound)
        assertEquals(TimerState.QUIZ, h.usage().state)
    }
}
