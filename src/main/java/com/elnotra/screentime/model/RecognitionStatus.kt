/*
 * Lists three recognition outcomes, each paired with a lowercase wire string.
 */
package com.elnotra.screentime.model

enum class RecognitionStatus(val wire: String) {
    MATCHED("matched"),
    UNCLEAR("unclear"),
    FAILED("failed"),
}
