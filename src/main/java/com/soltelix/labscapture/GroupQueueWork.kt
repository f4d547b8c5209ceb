package com.soltelix.labscapture

/**
 * Work still outstanding in the group queue.
 *
 * groupOpCount is the number of queued group operations.
 *
 * namedLocalPhotoIds is every local photo id still referenced by
 * queued work.
 */
data class GroupQueueWork(
    val groupOpCount: Int = 0,
    val namedLocalPhotoIds: Set<String> = emptySet(),
    // Number of content uploads still pending.
    val uploadsPending: Int = 0,
)
