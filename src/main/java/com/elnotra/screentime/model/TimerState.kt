/*
 * Lists the six states a screen-time timer can be in.
 */
package com.elnotra.screentime.model

enum class TimerState {
    IDLE,
    TIMING,
    PAUSED,
    QUIZ,
    COOLDOWN,
    LOCKED,
}
