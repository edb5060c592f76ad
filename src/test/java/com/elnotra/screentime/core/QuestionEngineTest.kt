package com.elnotra.screentime.core

import com.elnotra.screentime.data.PackStorage
import com.elnotra.screentime.model.InputMethod
import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.QuizLogEntry
import com.elnotra.screentime.model.RecognitionStatus
import com.elnotra.screentime.model.RuleConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuestionEngineTest {
    private fun q(id: String, subject: String = "math", kp: String = "加法", band: String = "4-6") =
        Question(id, band, subject, kp, 1, stem = "题目 $id", options = listOf("a", "b", "c", "d"), answerIndex = 2, explanation = "")

    private fun log(id: String, at: Long) = QuizLogEntry("r$id", "default_child", id, "", true, InputMethod.TOUCH, RecognitionStatus.MATCHED, false, at)

    private val now = 100L * 24 * 3600 * 1000

    @Test
    fun blockedAndOtherBandQuestionsAreNeverAskedAndArithmeticFillsIn() {
        val engine = QuestionEngine(listOf(q("a"), q("b"), q("old", band = "7-9")), { now }, blockedIds = setOf("a"))
        repeat(10) { assertEquals("b", engine.nextQuestion(RuleConfig(), 1, emptyList())!!.id) }
        val dry = engine.nextQuestion(RuleConfig(), 1, emptyList(), excludeQuestionIds = setOf("b"))!!
        assertTrue(dry.stem.startsWith("计算："))
        assertEquals(dry.explanation.substringAfter("= ").substringBefore("（"), dry.options[dry.answerIndex])
    }

    @Test
    fun recentQuestionsWaitUntilNothingElseIsLeft() {
        val engine = QuestionEngine(listOf(q("a"), q("b")), { now })
        val recentA = listOf(log("a", now - 1000))
        repeat(10) { assertEquals("b", engine.nextQuestion(RuleConfig(), 1, recentA)!!.id) }
        assertEquals("a", engine.nextQuestion(RuleConfig(), 1, recentA, excludeQuestionIds = setOf("b"))!!.id)
        assertEquals("a", engine.nextQuestion(RuleConfig(), 1, listOf(log("b", now - 8L * 24 * 3600 * 1000)), setOf("b"))!!.id)
    }

    @Test
    fun masteredQuestionsAreSkippedAndOnlyNonMathFallsBackToThem() {
        val chinese = q("c", subject = "chinese")
        val mastered = mapOf(PackStorage.stemHash("chinese", chinese.stem) to 3)
        val engine = QuestionEngine(listOf(chinese), { now }, masteryCounts = mastered)
        assertEquals("c", engine.nextQuestion(RuleConfig(subjects = listOf("chinese")), 1, emptyList())!!.id)
        assertNull(engine.nextQuestion(RuleConfig(subjects = listOf("chinese")), 1, emptyList(), setOf("c")))
        val mathEngine = QuestionEngine(listOf(q("m")), { now }, masteryCounts = mapOf(PackStorage.stemHash("math", "题目 m") to 3))
        assertTrue(mathEngine.nextQuestion(RuleConfig(), 1, emptyList())!!.id.startsWith("dyn_math_"))
        assertEquals("m", mathEngine.nextQuestion(RuleConfig(masteryCorrectThreshold = 0), 1, emptyList())!!.id)
    }

    @Test
    fun packQuestionsAnswerRuleSubjectsAndPreferredKnowledgePointWins() {
        val engine = QuestionEngine(emptyList(), { now }, packQuestions = listOf(q("p1", kp = "减法", band = "7-9"), q("p2", kp = "加法"), q("e", subject = "english")))
        repeat(10) { assertEquals("p1", engine.nextQuestion(RuleConfig(subjects = listOf("math")), 1, emptyList(), preferredKnowledgePoint = "减法")!!.id) }
        val shuffled = engine.shuffleOptions(q("x"))
        assertEquals("c", shuffled.options[shuffled.answerIndex])
    }
}
