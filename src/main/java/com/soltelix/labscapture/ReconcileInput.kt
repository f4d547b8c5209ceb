package com.soltelix.labscapture

/**
 * Everything one reconciliation pass acts on.
 */
data class ReconcileInput(
    /** The pass's clock: epoch millis. */
    val nowMillis: Long,
    /** True while captured photos are still uploading. */
    val uploadsPending: Boolean,
    /** The local photos to reconcile. */
    val photos: List<ReconcilePhoto>,
    /** The event's photos as the site holds them. */
    val server: List<ReconcileServerPhoto>,
    /** Local photos with an in-flight queue entry. */
    val busyLocalIds: Set<String>,
    /**
     * The groups the visible tree could contain; may be null.
     */
    val visibleGroupIds: Set<String>?,
    /** Ids confirmed as still open. */
    val confirmedOpenIds: Set<String>,
)
