package com.soltelix.labscapture

/** The default clock for [EventGalleryFeed]: wall-clock milliseconds. */
internal object EventGalleryFeedWallClockClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
