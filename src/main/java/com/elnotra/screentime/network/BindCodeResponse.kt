/*
 * Holds a bind code string plus two flags that default to fixed and not already bound.
 */
package com.elnotra.screentime.network

data class BindCodeResponse(
    val code: String,
    val fixed: Boolean = true,
    val alreadyBound: Boolean = false
)
