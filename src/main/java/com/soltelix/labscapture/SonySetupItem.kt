package com.soltelix.labscapture

/**
 * One line of setup advice: what to look at, its state, and the menu path to it.
 */
data class SonySetupItem(
    val title: String,
    val state: State,
    /** The camera menu path to the setting. */
    val path: String,
) {
    /**
     * showPath hides the path only for OK, so NOT_CHECKED lines show theirs as well.
     */
    enum class State { OK, FIX, NOT_CHECKED }

    /** The state in words. */
    val stateWords: String
        get() = when (state) {
            State.OK -> "OK"
            State.FIX -> SonyCopy.STATE_FIX
            State.NOT_CHECKED -> SonyCopy.STATE_NOT_CHECKED
        }

    /** Whether the menu path is shown under this line: only when it is not OK. */
    val showPath: Boolean
        get() = state != State.OK
}
