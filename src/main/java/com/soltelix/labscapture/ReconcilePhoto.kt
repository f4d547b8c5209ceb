package com.soltelix.labscapture

/** Everything the reconciler needs to know about one local capture. */
data class ReconcilePhoto(
    val localId: String,
    val serverId: String,
    val localGroupId: String?,
    val confirmedAtMillis: Long,
)
