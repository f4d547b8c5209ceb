package com.soltelix.labscapture

/** One server-side group edit: these photos belong in [targetGroupId]. */
data class ReconcileMove(val targetGroupId: String, val localIds: List<String>)
