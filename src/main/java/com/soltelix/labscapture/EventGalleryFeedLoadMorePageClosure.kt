/*
 * Loads a further page for the feed and reports whether anything changed: a not-modified reply
 * leaves every field alone and yields UNCHANGED, while an answer updates photos, cursor and counts
 * together before yielding CHANGED.
 */
package com.soltelix.labscapture

/** Fetches the page after [current] and appends it to the feed's photos. */
internal class EventGalleryFeedLoadMorePageClosure(
    private val feed: EventGalleryFeed,
    private val current: String,
) : suspend () -> EventGalleryFeed.Result {
    override suspend fun invoke(): EventGalleryFeed.Result {
        // Unlike the first-page refresh, no etag is passed here.
        when (val got = feed.source.fetch(feed.eventId, 60, current, null)) {
            GalleryFetch.NotModified -> return EventGalleryFeed.Result.UNCHANGED
            is GalleryFetch.Answer -> {
                val merged = EventGalleryRules.append(feed.photos, got.page)
                feed.applyPhotos(merged.photos)
                // The cursor comes from the merge result rather than straight from the page.
                feed.nextCursor = merged.nextCursor
                feed.total = got.page.total
                feed.mine = got.page.mine
                return EventGalleryFeed.Result.CHANGED
            }
        }
    }
}
