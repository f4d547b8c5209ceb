package com.soltelix.labscapture

/**
 * The server calls the op queue sends its ops through.
 */
interface OpSender {
    suspend fun uploadPhoto(
        eventId: String,
        sessionId: String,
        jpeg: ByteArray,
        filename: String,
        onProgress: ((Double) -> Unit)?,
        folderId: String? = null,
        cameraClockOffset: Int? = null,
    ): UploadResponse

    /** Creates an event under the given [id], spanning [firstDay] to [lastDay]. */
    suspend fun createEvent(id: String, name: String, clientName: String, firstDay: String, lastDay: String): EventDto

    suspend fun createSpot(photoId: String, destination: String, tapX: Double, tapY: Double): SpotResponse

    suspend fun deletePhoto(photoId: String)

    /** Moves a photo into [folderId]; null moves it back to the main gallery. */
    suspend fun movePhoto(photoId: String, folderId: String?): MoveResponse
}
