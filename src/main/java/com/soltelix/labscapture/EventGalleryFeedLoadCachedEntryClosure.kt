package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/**
 * Reads the cached gallery entry for the feed's event.
 *
 * The account is installed first, so the read goes to this account's file.
 */
internal class EventGalleryFeedLoadCachedEntryClosure(
    private val cache: EventGalleryCache,
    private val feed: EventGalleryFeed,
) : suspend (CoroutineScope) -> EventGalleryCache.Entry? {
    override suspend fun invoke(scope: CoroutineScope): EventGalleryCache.Entry? {
        // Keep this before read(); swapped, the read would go to whichever account the cache held
        // before.
        cache.useAccount(feed.accountKey)
        return cache.read(feed.eventId, feed.accountKey)
    }
}
