package com.soltelix.labscapture

/** The card's highlighted-photo status as the browser shows it: not known, confirmed by the card,
 *  or set by the host and still waiting for confirmation. */
sealed class HighlightState {
    /** The flag for this thumbnail could not be read. */
    object Unknown : HighlightState()

    /** A read/write landed; the card now reads `on`. */
    data class Confirmed(val on: Boolean) : HighlightState()

    /** The host set the flag and it hasn't been confirmed yet. `on` is what we set. */
    data class Pending(val on: Boolean) : HighlightState()

    /** The best-known on/off state — `false` for `Unknown`, otherwise the actual value. */
    val isOn: Boolean
        get() = when (this) {
            is Unknown -> false
            is Confirmed -> on
            is Pending -> on
        }

    val isConfirmed: Boolean get() = this is Confirmed
    val isPending: Boolean get() = this is Pending
}
