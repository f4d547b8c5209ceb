package com.soltelix.labscapture

/**
 * What the site said about one save. A read is conclusive when it was the
 * whole list or when it listed the save destination.
 *
 * [atMillis] is when the site was read (epoch millis).
 */
data class ReadFact(
    val atMillis: Long,
    val whole: Boolean,
    val saveDestinationListed: Boolean,
    val saveDestination: Int?,
    val problem: String?,
) {
    /**
     * A whole read settles the save even when the destination is absent from it.
     */
    val conclusive: Boolean
        get() = whole || saveDestinationListed
}
