package com.soltelix.labscapture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-fetches the first page (conditionally on the last etag once there is an answer),
 * merges it into the feed and writes the server's page to the cache.
 */
internal class EventGalleryFeedRefreshFirstPageClosure(
    private val feed: EventGalleryFeed,
) : suspend () -> EventGalleryFeed.Result {
    override suspend fun invoke(): EventGalleryFeed.Result {
        val refresh = feed.source.fetch(
            feed.eventId,
            60,
            null,
            if (feed.hasAnswer) feed.listEtag else null,
        )
        when (refresh) {
            GalleryFetch.NotModified -> {
                // A not-modified reply still counts as a fresh answer.
                feed.fetchedAtMillis = feed.now()
                return EventGalleryFeed.Result.UNCHANGED
            }
            is GalleryFetch.Answer -> {
                val merged = EventGalleryRules.merge(feed.photos, feed.nextCursor, refresh.page)
                feed.applyPhotos(merged.photos)
                feed.nextCursor = merged.nextCursor
                feed.total = refresh.page.total
                feed.mine = refresh.page.mine
                feed.listEtag = refresh.etag
                val answered = feed.now()
                feed.fetchedAtMillis = answered
                feed.hasAnswer = true
                // Caches the server's page rather than the merged one.
                feed.cache?.let { cache ->
                    val entry = EventGalleryCache.Entry(refresh.page, refresh.etag, answered)
                    withContext(Dispatchers.IO) { cache.write(feed.eventId, feed.accountKey, entry) }
                }
                return EventGalleryFeed.Result.CHANGED
            }
        }
    }
}
