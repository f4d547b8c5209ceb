package com.soltelix.labscapture

/** Where one roll photo stands on its way to the server, read from the queue's snapshot. */
object PhotoDelivery {
    /** A photo the queue does not know yet is still on its way for this long (the roll keeps it
     *  before the queue stages it); after that it is stranded. */
    const val HANDOFF_MILLIS = 60_000L

    /** The state of roll photo [id], [ageMillis] after it was taken. */
    fun state(id: String, q: QueueSnapshot, ageMillis: Long): DeliveryState = when {
        // Checks run in order: the upload in flight reads as Sending even if its id is also listed
        // among the server's photos.
        id == q.currentUploadId -> DeliveryState.Sending(q.currentProgress)
        id in q.serverPhotoIds -> DeliveryState.Sent
        // A photo the queue never saw stays Waiting until HANDOFF_MILLIS; older and unknown, it
        // falls through to Stranded.
        id in q.pendingUploadIds || ageMillis < HANDOFF_MILLIS -> DeliveryState.Waiting
        else -> DeliveryState.Stranded
    }
}
