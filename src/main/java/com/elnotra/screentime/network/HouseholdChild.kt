/*
 * Plain value type pairing a child id with its nickname and age band.
 */
package com.elnotra.screentime.network

data class HouseholdChild(
    val id: String,
    val nickname: String,
    val ageBand: String
)
