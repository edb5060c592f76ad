package com.elnotra.screentime.voice

import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.VoiceConfig
import org.junit.Assert.assertEquals
import org.junit.Test

class VoiceAnswerMatcherTest {
    private val q = Question(
        "v", "4-6", "general", "动物", 1, stem = "哪种动物会下蛋？", options = listOf("小狗", "小猫", "母鸡"), answerIndex = 2, explanation = "",
        voice = VoiceConfig(aliases = mapOf("母鸡" to listOf("鸡妈妈"))),
    )

    private fun m(s: String) = VoiceAnswerMatcher.match(s, q).let { it.matchedIndex to it.confidence }

    @Test
    fun labelsNumbersAndNumeralsAreSure() {
        assertEquals(1 to MatchConfidence.HIGH, m("B"))
        assertEquals(1 to MatchConfidence.HIGH, m("第二个"))
        assertEquals(2 to MatchConfidence.HIGH, m("三"))
        assertEquals(2 to MatchConfidence.HIGH, m("嗯我选c。"))
        assertEquals(null to MatchConfidence.LOW, m("D"))
        val sum = q.copy(options = listOf("2", "3", "4"), answerIndex = 1, voice = VoiceConfig())
        assertEquals(1, VoiceAnswerMatcher.match("三", sum).matchedIndex)
        assertEquals(2, VoiceAnswerMatcher.match("C", sum).matchedIndex)
    }

    @Test
    fun optionTextAndAliasesAreSurePartialHitsAreMedium() {
        assertEquals(0 to MatchConfidence.HIGH, m("小狗"))
        assertEquals(2 to MatchConfidence.HIGH, m("鸡妈妈"))
        assertEquals(1 to MatchConfidence.MEDIUM, m("应该是那只小猫吧"))
        assertEquals(null to MatchConfidence.LOW, m("小狗和小猫"))
        assertEquals(null to MatchConfidence.LOW, m("，。"))
    }
}
