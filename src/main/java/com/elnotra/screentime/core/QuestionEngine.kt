/*
 * Picks the next quiz question for a child from two question lists: pack questions and age-banded
 * questions. nextQuestion builds a candidate pool through selectBasePool, dropping the anti-repeat
 * filter first and then the mastery filter when the pool comes up empty. For math or general
 * subjects it falls back to a generated arithmetic question. It then narrows the pool by knowledge
 * point and difficulty and shuffles the answer options. The engine keeps recentKnowledgePoints
 * between calls, so streak avoidance only works when the same instance serves consecutive
 * questions.
 */
package com.elnotra.screentime.core

import com.elnotra.screentime.config.AppConfig
import com.elnotra.screentime.data.PackStorage
import com.elnotra.screentime.model.Question
import com.elnotra.screentime.model.QuizLogEntry
import com.elnotra.screentime.model.RuleConfig
import kotlin.random.Random

/**
 * nowEpochMsProvider is read only to compute the anti-repeat window, so tests can inject a fixed
 * clock.
 */
class QuestionEngine(
    private val allQuestions: List<Question>,
    private val nowEpochMsProvider: () -> Long = { System.currentTimeMillis() },
    private val packQuestions: List<Question> = emptyList(),
    private val blockedIds: Set<String> = emptySet(),
    // stemHash -> 答对次数
    private val masteryCounts: Map<String, Int> = emptyMap()
) {
    // Holds the knowledge points of the most recent picks, oldest first, trimmed to
    // MAX_SAME_KP_STREAK after each pick.
    private val recentKnowledgePoints = ArrayDeque<String>()

    private fun ageMatches(questionBand: String, ruleBand: String): Boolean {
        if (questionBand == ruleBand) return true
        // 3-6 与 4-6 视为兼容
        if ((questionBand == "3-6" || questionBand == "4-6") && (ruleBand == "3-6" || ruleBand == "4-6")) return true
        return false
    }

    // Random.nextInt upper bounds are exclusive, so "7-9" multiplication uses factors 3..9.
    // Subtraction and division are built backwards from their result, so answers are never
    // negative and division is always exact.
    private fun buildProceduralArithmetic(ageBand: String): Question {
        // The when branches yield a mixed List<Any>, so answer is destructured untyped and cast
        // back at the correctAns line.
        val (valA, valB, operator, answer) = when (ageBand) {
            "3-6", "4-6" -> {
                val a = Random.nextInt(2, 15)
                val b = Random.nextInt(1, 10)
                val isAdd = Random.nextBoolean()
                if (isAdd) listOf(a, b, "+", a + b)
                else listOf(a + b, b, "-", a)
            }
            "7-9" -> {
                val type = Random.nextInt(3)
                when (type) {
                    0 -> {
                        val a = Random.nextInt(12, 85)
                        val b = Random.nextInt(11, 75)
                        listOf(a, b, "+", a + b)
                    }
                    1 -> {
                        val a = Random.nextInt(25, 99)
                        // b is drawn from 10 up to a-1, so a - b is at least 1.
                        val b = Random.nextInt(10, a)
                        listOf(a, b, "-", a - b)
                    }
                    else -> {
                        val a = Random.nextInt(3, 10)
                        val b = Random.nextInt(3, 10)
                        listOf(a, b, "×", a * b)
                    }
                }
            }
            else -> {
                val type = Random.nextInt(3)
                when (type) {
                    0 -> {
                        val a = Random.nextInt(11, 29)
                        val b = Random.nextInt(6, 19)
                        listOf(a, b, "×", a * b)
                    }
                    1 -> {
                        val a = Random.nextInt(120, 480)
                        val b = Random.nextInt(45, 290)
                        listOf(a, b, "+", a + b)
                    }
                    else -> {
                        val div = Random.nextInt(4, 15)
                        val quot = Random.nextInt(6, 24)
                        listOf(div * quot, div, "÷", quot)
                    }
                }
            }
        }
        val correctAns = answer as Int

        val ansStr = correctAns.toString()
        // The linked set drops duplicate distractors and starts with the correct answer, so the
        // answer is always among the four options.
        val options = linkedSetOf(ansStr)
        val deltas = listOf(-3, -2, -1, 1, 2, 3, 5, 10, -10).shuffled()
        for (d in deltas) {
            if (options.size >= 4) break
            val fakeVal = correctAns + d
            // Negative distractors are skipped. For example, an answer of 2 rejects deltas -3 and
            // -10 and takes the next shuffled delta instead.
            if (fakeVal >= 0) options.add(fakeVal.toString())
        }
        while (options.size < 4) {
            options.add((options.size + correctAns + 4).toString())
        }
        val optionList = options.toList().shuffled()
        // ansStr is always in the list, so indexOf finds it.
        val correctIndex = optionList.indexOf(ansStr)

        return Question(
            id = "dyn_math_${System.currentTimeMillis()}_${Random.nextInt(1000, 9999)}",
            ageBand = ageBand,
            subject = "math",
            knowledgePoint = "实时随机算术防枯竭",
            difficulty = 2,
            stem = "计算：$valA $operator $valB = ？",
            options = optionList,
            answerIndex = correctIndex.coerceIn(0, 3),
            explanation = "$valA $operator $valB = $correctAns（题库已全部通关，为您自动生成全新算术练习）",
            status = "active"
        )
    }

    // Returns null only for rules without math or general, when even the fully relaxed pool is
    // empty.
    fun nextQuestion(
        rule: RuleConfig,
        targetDifficulty: Int,
        logs: List<QuizLogEntry>,
        excludeQuestionIds: Set<String> = emptySet(),
        preferredKnowledgePoint: String? = null
    ): Question? {
        val now = nowEpochMsProvider()
        // Converts ANTI_REPEAT_DAYS into a millisecond cutoff. For example, 7 days is 604,800,000
        // ms before now.
        val last7DaysThreshold = now - AppConfig.ANTI_REPEAT_DAYS * 24L * 3600 * 1000

        // Only this child's answers inside the window count as recent.
        val recentQuestionIdsWeek = logs
            .filter { it.childId == rule.childId && it.answeredAtEpochMs >= last7DaysThreshold }
            .map { it.questionId }
            .toSet()

        val combinedExclusionSet = excludeQuestionIds + blockedIds
        // A threshold of 0 turns mastery filtering off, because isMastered requires threshold > 0.
        val threshold = rule.masteryCorrectThreshold.coerceIn(0, 20)

        var basePool = selectBasePool(rule, combinedExclusionSet, recentQuestionIdsWeek, threshold, respectAntiRepeat = true, respectMastery = true)

        // First relaxation: allow questions answered within the window, but keep skipping mastered
        // ones.
        if (basePool.isEmpty()) {
            basePool = selectBasePool(rule, combinedExclusionSet, recentQuestionIdsWeek, threshold, respectAntiRepeat = false, respectMastery = true)
        }

        if (basePool.isEmpty()) {
            // 题库无可用题 → 动态算术防枯竭（当前科目包含 math/general）
            val useMath = rule.subjects.isEmpty() || rule.subjects.contains("math") || rule.subjects.contains("general")
            if (useMath) {
                // The generated question skips knowledge-point tracking and shuffleOptions, since
                // its options are already shuffled.
                return buildProceduralArithmetic(rule.ageBand)
            }
            // 非 math 科目仍无题：放宽掌握度过滤
            basePool = selectBasePool(rule, combinedExclusionSet, recentQuestionIdsWeek, threshold, respectAntiRepeat = false, respectMastery = false)
        }

        if (basePool.isEmpty()) {
            return null
        }

        // A knowledge point is banned once the last MAX_SAME_KP_STREAK picks all share it.
        val bannedKnowledgePoint = if (recentKnowledgePoints.size >= AppConfig.MAX_SAME_KP_STREAK &&
            recentKnowledgePoints.takeLast(AppConfig.MAX_SAME_KP_STREAK).distinct().size == 1
        ) {
            recentKnowledgePoints.last()
        } else {
            null
        }

        // A preferred knowledge point takes precedence over the streak ban. Either filter falls
        // back to the whole pool if it would leave nothing.
        val poolWithExplicitKp = when {
            preferredKnowledgePoint != null -> {
                val filtered = basePool.filter { it.knowledgePoint == preferredKnowledgePoint }
                if (filtered.isNotEmpty()) filtered else basePool
            }
            bannedKnowledgePoint != null -> {
                val filtered = basePool.filter { it.knowledgePoint != bannedKnowledgePoint }
                if (filtered.isNotEmpty()) filtered else basePool
            }
            else -> basePool
        }

        // Tries the target difficulty first, then one lower, then one higher, all clamped to 1..3.
        // For example, target 3 gives [3, 2, 3], which becomes [3, 2]. Target 1 becomes [1, 2].
        val preferredDiffs = listOf(
            targetDifficulty.coerceIn(1, 3),
            (targetDifficulty - 1).coerceIn(1, 3),
            (targetDifficulty + 1).coerceIn(1, 3)
        ).distinct()

        var chosen: Question? = null
        for (diff in preferredDiffs) {
            val candidateSet = poolWithExplicitKp.filter { it.difficulty == diff }
            if (candidateSet.isNotEmpty()) {
                chosen = candidateSet[Random.nextInt(candidateSet.size)]
                break
            }
        }

        // Reached when no candidate has a difficulty in the preferred list.
        if (chosen == null) {
            chosen = poolWithExplicitKp[Random.nextInt(poolWithExplicitKp.size)]
        }

        // The pick is recorded before option shuffling, so the streak check on the next call sees
        // it.
        recentKnowledgePoints.addLast(chosen.knowledgePoint)
        while (recentKnowledgePoints.size > AppConfig.MAX_SAME_KP_STREAK) {
            recentKnowledgePoints.removeFirst()
        }

        return shuffleOptions(chosen)
    }

    // Mastery is keyed by a hash of subject and stem rather than by id, so identical stems in both
    // lists share one count.
    private fun isMastered(threshold: Int, q: Question): Boolean =
        threshold > 0 && (masteryCounts[PackStorage.stemHash(q.subject, q.stem)] ?: 0) >= threshold

    private fun selectBasePool(
        rule: RuleConfig,
        combinedExclusionSet: Set<String>,
        recentQuestionIdsWeek: Set<String>,
        threshold: Int,
        respectAntiRepeat: Boolean,
        respectMastery: Boolean
    ): List<Question> {
        // Pack questions ignore the age band and are always eligible when their subject is
        // "general", even if rule.subjects omits it.
        val packPool = packQuestions.filter {
            it.status == "active" &&
                (rule.subjects.contains(it.subject) || it.subject == "general") &&
                it.id !in combinedExclusionSet &&
                (!respectAntiRepeat || it.id !in recentQuestionIdsWeek) &&
                (!respectMastery || !isMastered(threshold, it))
        }
        // Age-banded questions need a compatible age band and an exact subject match.
        val legacyPool = allQuestions.filter {
            it.status == "active" &&
                ageMatches(it.ageBand, rule.ageBand) &&
                rule.subjects.contains(it.subject) &&
                it.id !in combinedExclusionSet &&
                (!respectAntiRepeat || it.id !in recentQuestionIdsWeek) &&
                (!respectMastery || !isMastered(threshold, it))
        }

        // When both pools are non-empty, one whole pool is chosen, pack with 75% odds, rather than
        // merging them.
        return when {
            legacyPool.isEmpty() -> packPool
            packPool.isEmpty() -> legacyPool
            else -> {
                val usePackPriority = Random.nextInt(100) < 75
                if (usePackPriority) packPool else legacyPool
            }
        }
    }

    // Each option carries a flag marking whether it was the answer, so answerIndex follows the
    // correct option through the shuffle even when option texts repeat.
    fun shuffleOptions(question: Question): Question {
        val shuffledPayload = question.options.mapIndexed { index, opt ->
            opt to (index == question.answerIndex)
        }.shuffled()

        return question.copy(
            options = shuffledPayload.map { it.first },
            answerIndex = shuffledPayload.indexOfFirst { it.second }
        )
    }
}
