/*
 * Seeds a four-question math bank, then runs a one-minute rule until com.video.app brings up the
 * quiz, and checks the outcomes of right and wrong answers. stems maps each stem to the text of
 * its right option, so rightAnswer and wrongAnswer work whatever order the options are shown in.
 */
package com.elnotra.screentime

import android.view.View
import com.elnotra.screentime.data.PackStorage
import com.elnotra.screentime.model.RuleConfig
import com.elnotra.screentime.model.TimerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizFlowTest {
    private val h = Harness()
    /**
     * Keys must match tvStem exactly; getValue throws for a stem not listed here.
     */
    private val stems = mapOf("1 + 1 = ？" to "2", "2 + 2 = ？" to "4", "3 + 3 = ？" to "6", "4 + 4 = ？" to "8")

    private fun quizOnScreen(rule: RuleConfig = RuleConfig(sessionMinutes = 1, voiceEnabled = false, readAloudEnabled = false)) {
        h.store.saveQuestions(bank(
            question("q1", "1 + 1 = ？", listOf("2", "3", "4", "5"), 0),
            question("q2", "2 + 2 = ？", listOf("3", "4", "5", "6"), 1),
            question("q3", "3 + 3 = ？", listOf("5", "7", "6", "9"), 2),
            question("q4", "4 + 4 = ？", listOf("7", "9", "10", "8"), 3),
        ))
        // 62 seconds exceed the one-minute session, so the round ends and the state must be QUIZ.
        h.rule(rule).start().front("com.video.app").seconds(62)
        assertEquals(TimerState.QUIZ, h.usage().state)
    }

    private fun rightAnswer() = stems.getValue(h.text(R.id.tvStem))
    private fun wrongAnswer() = h.options().first { it != rightAnswer() }

    @Test
    fun rightAnswerEarnsRewardAndClosesOverlay() {
        quizOnScreen()
        val buttons = listOf(R.id.btnOptionA, R.id.btnOptionB, R.id.btnOptionC, R.id.btnOptionD).map { h.overlay()!!.findViewById<View>(it) }
        // Each option's top lies below the previous option's bottom, so the four buttons stack
        // vertically without overlap.
        assertTrue(buttons.zipWithNext().all { (above, below) -> below.top > above.bottom })
        val stem = h.text(R.id.tvStem)
        h.pick(rightAnswer())
        assertEquals("🎉 回答正确！", h.text(R.id.tvFeedbackTitle))
        h.tap(R.id.btnFeedbackNext)
        assertNull(h.overlay())
        assertEquals(TimerState.TIMING, h.usage().state)
        // A right answer returns to TIMING with a 600-second reward, writes one quiz log, and sets
        // a mastery count of 1 for default_child under the stem's hash.
        assertEquals(600, h.usage().roundRemainingSeconds)
        assertEquals(1, h.store.loadQuizLogs().size)
        assertEquals(1, PackStorage(h.app, h.store).loadMasteryCounts("default_child")[PackStorage.stemHash("math", stem)])
    }

    @Test
    fun wrongAnswersGiveAnotherQuestionThenCooldownThenQuizAgain() {
        quizOnScreen()
        val first = h.text(R.id.tvStem)
        // The first wrong answer shows the correct answer, and Next brings a different stem. Two
        // more wrong answers lead to a 120-second COOLDOWN, after 121 seconds the quiz returns,
        // and three wrong logs exist.
        h.pick(wrongAnswer())
        assertTrue(h.text(R.id.tvFeedbackDetail).startsWith("正确答案："))
        h.tap(R.id.btnFeedbackNext)
        assertFalse(first == h.text(R.id.tvStem))
        h.answer(wrongAnswer()).answer(wrongAnswer())
        assertEquals(TimerState.COOLDOWN, h.usage().state)
        assertEquals("休息一下：还剩 120 秒", h.text(R.id.tvCooldownTimer))
        h.seconds(121)
        assertEquals(TimerState.QUIZ, h.usage().state)
        assertTrue(h.shown(R.id.layoutQuizContainer))
        assertEquals(3, h.store.loadQuizLogs().count { !it.isCorrect })
    }

    @Test
    fun twoQuestionsPerUnlockAreCounted() {
        // With questionsPerUnlock = 2, the header counts 1 / 2 and then 2 / 2. Only the second
        // right answer closes the overlay and resumes TIMING.
        quizOnScreen(RuleConfig(sessionMinutes = 1, questionsPerUnlock = 2, voiceEnabled = false, readAloudEnabled = false))
        assertEquals("答对啦 · 第 1 / 2 题", h.text(R.id.tvAppHeader))
        h.answer(rightAnswer())
        assertEquals("答对啦 · 第 2 / 2 题", h.text(R.id.tvAppHeader))
        h.answer(rightAnswer())
        assertNull(h.overlay())
        assertEquals(TimerState.TIMING, h.usage().state)
    }
}
