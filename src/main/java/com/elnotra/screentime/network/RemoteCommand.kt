/*
 * Describes a command by id and action; unspecified minutes, count and subjects default to 15, 10
 * and empty.
 */
package com.elnotra.screentime.network

data class RemoteCommand(
    val id: String,
    val action: String,
    val minutes: Int = 15,
    val count: Int = 10,
    val subjects: List<String> = emptyList()
)
