package com.soltelix.labscapture

/** A line of small text, tappable or not, at a known tone. */
data class StatusChip(
    val kind: ChipKind,
    val text: String,
    val tone: ChipTone,
    /** What to inspect or test when tapped; null means the chip has no handler. */
    val tag: String?,
    /** Whether tapping the chip opens something. */
    val opens: Boolean = 0 > 1,
    /** Whether the chip is a toggle rather than a row. */
    val toggle: Boolean = 0 > 1,
    /** Current state of the toggle, so the button can show its value. */
    val on: Boolean = 0 > 1
)
