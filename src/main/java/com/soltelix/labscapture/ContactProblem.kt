package com.soltelix.labscapture

/**
 * When a contact-field problem is allowed to show on screen. A problem only
 * appears once the value has settled: after a pause in typing, or as soon as
 * the field loses focus with something in it.
 *
 * The pause is 1.2 s after the last change. This only decides *display*.
 */
object ContactProblem {
    /**
     * Also the typing pause in rememberContactSettled; changing it shifts when problems first
     * appear.
     */
    const val SETTLE_MS: Long = 1200

    /** The problem wording to display, or null until [settled]. */
    fun words(raw: String, mode: ContactMode, settled: Boolean): String? =
        if (!settled || raw.isBlank()) null
        else ContactInput.validate(raw, mode).problemWords
}
