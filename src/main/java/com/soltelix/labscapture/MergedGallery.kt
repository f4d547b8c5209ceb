package com.soltelix.labscapture

/** The event photos held after a merge or an append, and the cursor to page on from. */
data class MergedGallery(val photos: List<EventPhoto>, val nextCursor: String?)
