package com.soltelix.labscapture

/** The default clock for [EventGalleryFeed]: wall-clock milliseconds. */
internal object EventGalleryFeedClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
