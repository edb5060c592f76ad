/*
 * The result of one voice match: an option index or null, a confidence, and the normalized text.
 */
package com.elnotra.screentime.voice

data class VoiceMatchResult(
    val matchedIndex: Int?,
    val confidence: MatchConfidence,
    val normalizedText: String
)
