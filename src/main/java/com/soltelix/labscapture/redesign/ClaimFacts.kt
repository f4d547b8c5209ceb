package com.soltelix.labscapture.redesign

/** Everything the claims engine needs. */
data class ClaimFacts(
    val source: ClaimSource,
    val cameraConnected: Boolean,
    val cameraName: String?,
    val cameraMake: String?,
    val cameraEverConnectedThisEvent: Boolean,
    /** A camera is connected but not delivering any photos. */
    val cameraNotReceiving: Boolean,
    val disconnectedAt: Long?,
    val wifiJoined: Boolean,
    val wifiCardName: String?,
    /** Null when reachability is unknown. */
    val reachable: Boolean?,
    val photosOnPhone: Int,
    val onlineCount: Int,
    val notOnlineCount: Int,
    val failedCount: Int,
    /** Phone-origin photos not yet online. */
    val phoneOriginNotOnline: Int,
    /** Photos of unknown origin not yet online. */
    val originUnknownNotOnline: Int,
    val anyCameraOriginPhotos: Boolean,
    val lastPhotoAt: Long?,
    val clockOffsetSeconds: Int?,
    val clockWorthCorrecting: Boolean,
    val rawOnly: Boolean,
    val testShot: TestShotState,
    val screenKeptOn: Boolean,
    val finishProvenSafe: Boolean,
    /** A camera transfer is in progress right now. */
    val cameraTransferring: Boolean = false,
    /** Operations waiting for other events. */
    val otherOpsWaiting: Int = 0,
    /** Number of other events queued. */
    val otherEventsQueued: Int = 0,
    val now: Long,
)
