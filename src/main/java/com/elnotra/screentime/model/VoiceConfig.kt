/*
 * Voice settings: a read-aloud flag that defaults to on, plus alias lists for each key.
 */
package com.elnotra.screentime.model

data class VoiceConfig(
    val readAloud: Boolean = true,
    val aliases: Map<String, List<String>> = emptyMap(),
)
