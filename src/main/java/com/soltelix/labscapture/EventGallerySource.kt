package com.soltelix.labscapture

/**
 * The source the gallery asks for a page.
 */
interface EventGallerySource {
    /**
     * cursor and ifNoneMatch are both nullable, so callers may omit either.
     */
    suspend fun fetch(
        eventId: String,
        limit: Int,
        cursor: String?,
        ifNoneMatch: String?,
    ): GalleryFetch
}
