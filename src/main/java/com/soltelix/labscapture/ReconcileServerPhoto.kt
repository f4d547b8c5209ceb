package com.soltelix.labscapture

/**
 * What the backend says it stored for one of our photos. [uploadedByThisDevice] defaults to true; false means
 * another device uploaded it.
 */
data class ReconcileServerPhoto(
    val id: String,
    val groupId: String?,
    val uploadedByThisDevice: Boolean? = true
)
