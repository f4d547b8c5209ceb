package com.soltelix.labscapture

/**
 * The server calls the op queue sends its ops through.
 */
interface OpSender {
    /**
     * onProgress gets a fraction. The queue shows it only while this upload is the current one.
     */
    suspend fun uploadPhoto(
        eventId: String,
        sessionId: String,
        jpeg: ByteArray,
        filename: String,
        onProgress: ((Double) -> Unit)?,
        folderId: String? = null,
        cameraClockOffset: Int? = null,
        group: GroupAssignment? = null,
    ): UploadResponse

    /** Creates an event under the given [id], spanning [firstDay] to [lastDay]. */
    suspend fun createEvent(id: String, name: String, clientName: String, firstDay: String, lastDay: String): EventDto

    /**
     * The queue treats a 409 here as already created.
     */
    suspend fun createSpot(photoId: String, destination: String, tapX: Double, tapY: Double): SpotResponse

    /**
     * The queue treats a 404 here as already deleted.
     */
    suspend fun deletePhoto(photoId: String)

    /** Moves a photo into [folderId]; null moves it back to the main gallery. */
    suspend fun movePhoto(photoId: String, folderId: String?): MoveResponse

    /** Sends one group change as [GroupWire] built it; the raw reply, which [GroupWire.answer] classifies. */
    suspend fun sendGroup(request: GroupRequest): GroupReply

    /** Declares a manual share of the server photos [photoIds] to [destination]. */
    suspend fun sendShare(eventId: String, requestId: String, destination: String, photoIds: List<String>): ManualShareOutcome
}
