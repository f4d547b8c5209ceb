package com.soltelix.labscapture

/**
 * One spot as a glanceable chip: its label plus the op/detection identity
 * it refers to.
 */
data class SpottedChip(
    val label: String,
    val opId: String,
    val detectionId: String?,
)
