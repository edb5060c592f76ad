/*
 * Enumerates input methods, each paired with a lowercase wire string.
 */
package com.elnotra.screentime.model

enum class InputMethod(val wire: String) {
    TOUCH("touch"),
    REMOTE("remote"),
    VOICE("voice")
}
