package com.soltelix.labscapture

/** Snapshot of the queue state. */
data class QueueSnapshot(
    val pending: Int = 0,
    val lastError: String? = null,
    val uploads: Int = 0,
    val spots: Int = 0,
    val deletes: Int = 0,
    val headAttempts: Int = 0,
    val draining: Boolean = false,
    val currentLabel: String? = null,
    val offline: Boolean = false,
    /** The server refused this phone's key (401 invalid_api_key). */
    val credentialRejected: Boolean = false,
    /** Local photoIds that still have a pending upload. */
    val pendingUploadIds: Set<String> = emptySet(),
    /** Local photoIds whose server ack has come back. */
    val confirmedUploadIds: Set<String> = emptySet(),
    /** Local photoId → server photo id. */
    val serverPhotoIds: Map<String, String> = emptyMap(),
    // Upload currently in progress:
    val currentUploadId: String? = null,
    val currentProgress: Double = 0.0,
    /** Event id → its uploads still waiting. */
    val uploadsByEvent: Map<String, Int> = emptyMap(),
    // Per-op detail.
    val items: List<QueueItemView> = emptyList(),
)
