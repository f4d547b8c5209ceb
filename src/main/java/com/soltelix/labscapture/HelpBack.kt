package com.soltelix.labscapture

/**
 * Hook for Android's Back button, which never names a control.
 *
 * While a [handler] is registered, Back runs it; otherwise Back falls through to the
 * caller's close action.
 */
class HelpBack {
    var handler: (() -> Unit)? = null

    /** Runs the walk-back handler when one is registered, else [fallbackClose]. */
    fun press(fallbackClose: () -> Unit) {
        // Read once, so the null check and the call see the same handler even if the field is
        // reassigned.
        val current = handler
        if (current != null) current() else fallbackClose()
    }
}
