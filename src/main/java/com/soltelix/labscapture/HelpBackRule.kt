package com.soltelix.labscapture

/**
 * What swipe-back and the system Back button do: step back when there is history,
 * and close the Help screen only when there is nothing left to go back to.
 *
 * Pure so the JVM can pin the rule. The WebView-bearing screen supplies the two
 * callbacks; the decision of which one runs lives here.
 */
internal object HelpBackRule {

    /**
     * Route one back gesture: [goBack] when [canGoBack], [close] otherwise.
     */
    fun press(canGoBack: Boolean, goBack: () -> Unit, close: () -> Unit) {
        // Exactly one callback runs per gesture, so a step back never also closes the screen.
        if (canGoBack) goBack() else close()
    }
}
