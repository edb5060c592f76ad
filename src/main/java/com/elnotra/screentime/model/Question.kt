/*
 * Describes one quiz question: its stem, its choices and the index of the correct option.
 */
package com.elnotra.screentime.model

/**
 * Defaults make a question single_choice, active, version 1, with no media and a default
 * VoiceConfig.
 */
data class Question(
    val id: String,
    val ageBand: String,
    val subject: String,
    val knowledgePoint: String,
    val difficulty: Int,
    val type: String = "single_choice",
    val stem: String,
    val options: List<String>,
    val answerIndex: Int,
    val explanation: String,
    val media: String? = null,
    val status: String = "active",
    val version: Int = 1,
    val voice: VoiceConfig = VoiceConfig()
)
