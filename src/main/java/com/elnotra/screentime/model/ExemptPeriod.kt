/*
 * Holds a time-of-day span as separate hour and minute fields, start first, then end.
 */
package com.elnotra.screentime.model

data class ExemptPeriod(
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int
)
