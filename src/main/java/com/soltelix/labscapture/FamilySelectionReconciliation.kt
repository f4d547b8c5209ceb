/*
 * Holds the kept selected faces together with counts of faces not found and faces merged.
 */
package com.soltelix.labscapture

data class FamilySelectionReconciliation(
    val kept: List<SelectedFamilyFace>,
    val notFound: Int,
    val merged: Int,
)
