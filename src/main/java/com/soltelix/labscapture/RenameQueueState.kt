package com.soltelix.labscapture

/**
 * Full rename state for surfaces that need to queue a rename update.
 */
data class RenameQueueState(
    // The name the item will hold once the queued rename is applied.
    val pending: String?,
    // The key the queued rename applies against.
    val pendingKey: String?,
    // The state the rename was forked from. Rides with [pending].
    val pendingPrevious: String?,
    // The label shown for this item on this phone.
    val deviceLabel: String,
    // The freshest confirmed label this session has received.
    val confirmed: String?,
    // The name the device-name row shows.
    val label: String = deviceLabel,
)
