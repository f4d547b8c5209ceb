package com.soltelix.labscapture

import kotlin.text.Regex

/**
 * Label rules — pure string logic.
 *
 * A label is an operator's word for a phone, so it is never trusted: it is
 * cleaned, whitespace runs collapse to a space, and the result is capped at
 * [DEVICE_LABEL_MAX] CODE POINTS.
 */
object DeviceLabelRules {
    private val CONTROL_CHARS = Regex("\\p{Cntrl}")
    private val WHITESPACE_RUNS = Regex("\\s+")

    /** A label safe to send, or null when nothing usable remains. */
    fun sanitize(raw: String): String? {
        val cleaned =
            CONTROL_CHARS.replace(raw, "")
                .replace(WHITESPACE_RUNS, " ")
                .trim()
        if (cleaned.isEmpty()) return null
        val codePoints = cleaned.codePoints().toArray()
        val capped =
            if (codePoints.size > DEVICE_LABEL_MAX) String(codePoints, 0, DEVICE_LABEL_MAX).trim() else cleaned
        return capped.ifEmpty { null }
    }

    /**
     * The label to show after a claim. The SERVER's value wins when present;
     * when it is blank the label the screen already applied survives.
     */
    fun adopt(current: String, serverLabel: String): String = serverLabel.trim().ifEmpty { current }
}
