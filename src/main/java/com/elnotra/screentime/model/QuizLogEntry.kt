/*
 * Holds one answered quiz question for a child as a record with read-only properties.
 */
package com.elnotra.screentime.model

/**
 * Data class equality and hashing compare all nine fields.
 */
data class QuizLogEntry(
    val recordId: String,
    val childId: String,
    val questionId: String,
    val knowledgePoint: String,
    val isCorrect: Boolean,
    val inputMethod: InputMethod,
    val recognitionStatus: RecognitionStatus,
    val isCooldown: Boolean,
    val answeredAtEpochMs: Long,
)
