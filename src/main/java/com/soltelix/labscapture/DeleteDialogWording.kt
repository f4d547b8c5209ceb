package com.soltelix.labscapture

/** What a delete confirmation dialog says. */
data class DeleteDialogWording(
    val message: String,
    val confirmLabel: String,
    val cancelLabel: String,
)
