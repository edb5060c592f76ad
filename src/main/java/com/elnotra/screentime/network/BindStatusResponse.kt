/*
 * Reports whether binding happened; device, child and token values stay null unless supplied.
 */
package com.elnotra.screentime.network

data class BindStatusResponse(
    val bound: Boolean,
    val deviceId: String? = null,
    val childId: String? = null,
    val deviceToken: String? = null
)
