package com.soltelix.labscapture

/**
 * What asking the server for a gallery page came back as: a page, or
 * "nothing changed, use what you have".
 */
sealed class GalleryFetch {
    /** [etag] is the validator returned with this response, if any. */
    data class Answer(val page: EventGalleryPage, val etag: String?) : GalleryFetch()
    /**
     * This carries neither a page nor an etag, so the page and validator already held stay in use.
     */
    data object NotModified : GalleryFetch()
}
