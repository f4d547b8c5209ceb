package com.soltelix.labscapture

/** Everything needed to render the Highlight control: its state, an optional refusal message,
 *  and the toggle and acknowledge actions. */
class HighlightUi(
    val state: HighlightState,
    val refusal: String?,
    val onToggle: () -> Unit,
    val onAcknowledgeRefusal: () -> Unit,
)
