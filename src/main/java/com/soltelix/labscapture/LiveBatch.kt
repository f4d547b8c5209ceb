package com.soltelix.labscapture

/**
 * The seen filter runs before distinct, so an unseen handle listed twice appears once.
 */
object LiveBatch {
    /**
     * Handles from [objects] that still need fetching: not already in [seen],
     * JPEG format and not a raw file name; duplicates removed, order kept.
     */
    fun fetchable(objects: List<Ptp.NewObject>, seen: Set<Long>): List<Long> =
        objects.filter { it.handle !in seen }
            // 0x3801 is the PTP EXIF/JPEG object format
            .filter { it.format == 0x3801 && !Ptp.isRawFilename(it.name) }
            .map { it.handle }
            .distinct()
}
