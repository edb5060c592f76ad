/*
 * Immutable event record with type, level and message strings plus an epoch-millisecond timestamp.
 */
package com.elnotra.screentime.model

data class GuardEvent(
    val type: String,
    val level: String,
    val message: String,
    val timestampEpochMs: Long
)
