/*
 * Runs as the body of OpQueue.enqueueUpload's withContext(lane), so it touches queue.ops only on
 * the queue's single-permit lane; it writes the JPEG as "<opId>.jpg" first, then appends the
 * UPLOAD op, saves it, announces it and starts a drain.
 */
package com.soltelix.labscapture

import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Stages an upload's bytes in the queue dir, persists the op, and kicks the
 * worker. A failed write here refuses the enqueue outright and tells the user
 * the photo was not queued.
 */
internal class OpQueueStageUploadClosure(
    private val opId: String,
    private val queue: OpQueue,
    private val jpeg: ByteArray,
    private val displayName: String?,
    private val eventId: String,
    private val folderId: String?,
    private val cameraClockOffset: Int?,
    private val group: GroupAssignment?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): Boolean {
        val file = "$opId.jpg"
        // The bytes must reach the disk before the op exists, because the drain's UPLOAD branch
        // reads this file by fileName and drops the op if it cannot.
        if (!writeVerified(File(queue.dir, file), jpeg)) {
            Tlog.w("queue: could not stage $file in full (disk full?), refusing to queue it")
            queue.publish(
                "Could not save ${displayName ?: "a photo"} to the phone. " +
                    "Storage may be full; it was NOT queued and will need to be shot again.",
            )
            return false
        }
        // The drain takes the group fields from this op when it uploads, and restampUpload may
        // rewrite them while the op waits.
        queue.ops.add(
            PendingOp(
                id = opId, kind = OpKind.UPLOAD, eventId = eventId,
                fileName = file, displayName = displayName,
                folderId = folderId, cameraClockOffset = cameraClockOffset,
                groupId = group?.groupId, groupToken = group?.token, groupSeq = group?.seq, groupOpenedAt = group?.openedAt,
            ),
        )
        // Saving before kick keeps the op on disk even if no drain starts.
        queue.persist()
        queue.publish(null)
        Tlog.d("queue: enqueued upload ${displayName ?: opId}, depth now ${queue.ops.size}")
        queue.kick()
        return true
    }
}
