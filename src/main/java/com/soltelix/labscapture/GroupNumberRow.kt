package com.soltelix.labscapture

/**
 * One recipient row as the volunteer reads it: the number or email they
 * typed, and what is happening with it, in plain words.
 */
data class GroupNumberRow(
    val id: String,
    /** What the volunteer typed — a phone or an email. */
    val destination: String,
    val text: String,
    val tone: Tone,
) {
    /** Destination and text in one line, for reading aloud. */
    val spoken: String get() = "$destination, $text"

    /**
     * PROBLEM marks refused recipients, and refusedIds collects rows by this tone.
     */
    enum class Tone { WAITING, ADDED, PROBLEM }
}
