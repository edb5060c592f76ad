/*
 * Maps a spoken transcript to an option index using fixed rules, with no external service. The
 * transcript and every candidate are normalized the same way. Matching then tries label words,
 * exact option text or alias, and finally unique substring containment. The first success wins.
 * The first two stages give HIGH, a single containment hit gives MEDIUM, and anything else gives
 * LOW with no index.
 */
package com.elnotra.screentime.voice

import com.elnotra.screentime.model.Question

/**
 * Rules-based matcher (no external API).
 * Matches A/B/C/D, 第一/第二/1..., answer text, aliases, and bounded Chinese numerals.
 */
object VoiceAnswerMatcher {

    fun match(transcript: String, question: Question): VoiceMatchResult {
        val norm = normalize(transcript)
        // A transcript of only spaces or punctuation normalizes to blank.
        if (norm.isBlank()) return VoiceMatchResult(null, MatchConfidence.LOW, norm)

        // 1) label patterns A/1/第一 etc., normalized like the transcript; skipped when the
        // transcript is an option's own text, so "3" among numeric options picks the option "3".
        if (question.options.none { normalize(it) == norm }) OPTION_LABEL_PATTERNS.forEachIndexed { index, labels ->
            if (index >= question.options.size) return@forEachIndexed
            // Labels beyond the option count are ignored, so "d" on a three-option question falls
            // through.
            if (labels.any { norm == normalize(it) }) return VoiceMatchResult(index, MatchConfidence.HIGH, norm)
        }

        // 2) exact answer / alias
        question.options.forEachIndexed { index, opt ->
            val optNorm = normalize(opt)
            if (norm == optNorm) return VoiceMatchResult(index, MatchConfidence.HIGH, norm)
            // Aliases are looked up by the raw option text, not its normalized form.
            val aliases = question.voice.aliases[opt].orEmpty()
            if (aliases.any { normalize(it) == norm }) {
                return VoiceMatchResult(index, MatchConfidence.HIGH, norm)
            }
        }

        // 3) partial contains
        val hits = mutableListOf<Int>()
        question.options.forEachIndexed { index, opt ->
            val optNorm = normalize(opt)
            val aliasNorms = question.voice.aliases[opt].orEmpty().map { normalize(it) }
            // Empty strings are skipped because every string contains the empty string.
            val contains = optNorm.isNotEmpty() && norm.contains(optNorm) ||
                aliasNorms.any { it.isNotEmpty() && norm.contains(it) }
            if (contains) hits += index
        }
        // Two or more hits are ambiguous and fall through to LOW.
        if (hits.size == 1) return VoiceMatchResult(hits.first(), MatchConfidence.MEDIUM, norm)

        return VoiceMatchResult(null, MatchConfidence.LOW, norm)
    }

    /**
     * Prefixes are checked in list order, each removed at most once, and never when removal would
     * empty the string; "我选是b" becomes "b".
     */
    private val FILLER_PREFIXES = listOf("嗯", "那个", "我选", "选", "答案是", "我觉得是", "应该是", "是")

    fun normalize(input: String): String {
        var s = input.trim().lowercase()
        s = s.replace(Regex("[\\s，。！？,.!?“”\"']"), "")
        for (prefix in FILLER_PREFIXES) {
            if (s.startsWith(prefix) && s.length > prefix.length) {
                s = s.removePrefix(prefix)
            }
        }
        // bounded Chinese numerals: 一二三四五六七八九, 零/〇, 十
        s = convertChineseNumerals(s)
        return s
    }

    /**
     * Converts only a whole-string numeral of up to three characters; "第三" or "一百" is returned
     * unchanged.
     */
    private fun convertChineseNumerals(input: String): String {
        val digits = mapOf(
            '零' to 0, '〇' to 0, '一' to 1, '幺' to 1, '二' to 2, '两' to 2,
            '三' to 3, '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9
        )
        if (input.length == 1 && digits.containsKey(input[0])) return digits[input[0]].toString()
        if (input == "十") return "10"
        if (input.startsWith("十") && input.length == 2 && digits.containsKey(input[1])) {
            return (10 + digits.getValue(input[1])).toString()
        }
        if (input.endsWith("十") && input.length == 2 && digits.containsKey(input[0])) {
            return (digits.getValue(input[0]) * 10).toString()
        }
        // For example, "二十五" gives 2×10+5 = 25.
        if (input.length == 3 && input[1] == '十' &&
            digits.containsKey(input[0]) && digits.containsKey(input[2])
        ) {
            return (digits.getValue(input[0]) * 10 + digits.getValue(input[2])).toString()
        }
        return input
    }

    /**
     * The position in this list is the option index; a spoken "一" normalizes to "1" and so selects
     * index 0.
     */
    private val OPTION_LABEL_PATTERNS = listOf(
        listOf("a", "1", "第一", "第一个", "选项a"),
        listOf("b", "2", "第二", "第二个", "选项b"),
        listOf("c", "3", "第三", "第三个", "选项c"),
        listOf("d", "4", "第四", "第四个", "选项d")
    )
}
