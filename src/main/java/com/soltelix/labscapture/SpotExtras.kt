package com.soltelix.labscapture

/**
 * Optional spot add-ons: the per-spot file name, the upload state, the highlight, and the Quick-Share action.
 * All of them default to empty.
 */
class SpotExtras(
    val fileName: String? = null,
    val uploaded: Boolean = false,
    val highlight: HighlightUi? = null,
    val onQuickShare: (() -> Unit)? = null,
)
