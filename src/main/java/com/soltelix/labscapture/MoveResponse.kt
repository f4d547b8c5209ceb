package com.soltelix.labscapture

/**
 * Result of moving a photo: the photo's new folder.
 */
data class MoveResponse(
    val photoId: String,
    /**
     * The photo's new folder, or null when it has none.
     */
    val folderId: String?,
)
