/*
 * Three grades the voice matcher gives an answer match.
 */
package com.elnotra.screentime.voice

enum class MatchConfidence { HIGH, MEDIUM, LOW }
