package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException

/**
 * ONE account's live view of ONE event's gallery: seeded from the cache, then replaced by the server.
 * Compose reads [photos] in a tracked scope; every write is the whole replaced list.
 *
 * [onUnauthorized] runs synchronously inside [attempt]'s 401 branch, right after [signedOut] is set.
 *
 * One instance per screen; the mutex serializes refresh and loadMore.
 */
class EventGalleryFeed(
    val eventId: String,
    val accountKey: String,
    internal val source: EventGallerySource,
    internal val cache: EventGalleryCache?,
    internal val now: () -> Long = EventGalleryFeedWallClockClosure,
    private val onUnauthorized: (ApiError.Http) -> Unit = {},
) {
    enum class Result { CHANGED, UNCHANGED, FAILED, SIGNED_OUT, NOT_VISIBLE }

    var photos by mutableStateOf<List<EventPhoto>>(emptyList())
        private set
    var total by mutableStateOf<Int?>(null)
        internal set
    var mine by mutableStateOf<Int?>(null)
        internal set
    var nextCursor by mutableStateOf<String?>(null)
        internal set
    var fetchedAtMillis by mutableStateOf<Long?>(null)
        internal set

    /** the last fetch failed */
    var offline by mutableStateOf(false)
        private set

    /** true once ANY answer landed (remote or cache) */
    var hasAnswer by mutableStateOf(false)
        internal set

    /** a load-more page is in flight */
    var loadingMore by mutableStateOf(false)
        private set

    /** set on a 401: every further attempt answers SIGNED_OUT */
    var signedOut by mutableStateOf(false)
        private set

    /** set on a 404: the gallery is not visible to this account */
    var notVisible by mutableStateOf(false)
        private set

    internal var listEtag: String? = null
    private var countsEtag: String? = null
    private var cacheLoaded = false

    /** the ONE refresh lane: refresh and loadMore take it in turn, never interleave */
    private val lane = Mutex()

    /** every photos write goes through here: the replaced list is what binds the tiles */
    internal fun applyPhotos(list: List<EventPhoto>) {
        ServerPhotoVersions.record(list)
        photos = list
    }

    /** Applies the cached view once. No-op once ANY answer has landed. */
    suspend fun loadCached() {
        // Set before the first suspension, so a second call made while the cache is still loading
        // returns at once instead of reading it twice.
        if (cacheLoaded) return
        cacheLoaded = true
        val c = cache ?: return
        val entry = withContext(Dispatchers.IO, EventGalleryFeedLoadCachedEntryClosure(c, this)) ?: return
        // Re-checked after the IO read: if a refresh answered while the cache was loading, the
        // older cached page is dropped rather than overwriting it.
        if (hasAnswer) return
        applyPhotos(entry.page.photos)
        total = entry.page.total
        mine = entry.page.mine
        nextCursor = entry.page.nextCursor
        listEtag = entry.etag
        fetchedAtMillis = entry.fetchedAtMillis
        hasAnswer = true
    }

    /** Pull the server's current view into the slot, inside [lane]. */
    suspend fun refresh(): Result = lane.withLock {
        attempt(EventGalleryFeedRefreshFirstPageClosure(this))
    }

    /** The next page from [nextCursor]. No cursor = nothing to do. */
    suspend fun loadMore(): Result {
        if (nextCursor == null) return Result.UNCHANGED
        // The flag is raised before waiting for the lane, so repeated taps during a running
        // refresh return UNCHANGED instead of queueing more pages.
        if (loadingMore || signedOut) return Result.UNCHANGED // one spinner, one page in flight
        loadingMore = true
        return try {
            lane.withLock {
                // Read again inside the lane: a refresh that held the lane meanwhile may have
                // cleared or replaced the cursor.
                val cursor = nextCursor ?: return@withLock Result.UNCHANGED
                attempt(EventGalleryFeedLoadMorePageClosure(this, cursor))
            }
        } finally {
            // Cleared on every exit path, including failure and cancellation, so the spinner
            // cannot stick.
            loadingMore = false
        }
    }

    /**
     * The cheap count poll: one small request (limit 0), ETag-gated. Owns only total/mine; the list
     * lane is untouched, so a poll never fights a refresh.
     */
    suspend fun pollCounts(): Result = attempt {
        // Uses its own countsEtag, so a 304 here says nothing about the list and listEtag is never
        // touched.
        val r = source.fetch(eventId, limit = 0, cursor = null, ifNoneMatch = countsEtag)
        when (r) {
            GalleryFetch.NotModified -> Result.UNCHANGED
            is GalleryFetch.Answer -> {
                total = r.page.total
                mine = r.page.mine
                countsEtag = r.etag
                Result.CHANGED
            }
        }
    }

    private suspend fun attempt(block: suspend () -> Result): Result {
        if (signedOut) return Result.SIGNED_OUT
        return try {
            // Any success clears offline and notVisible; signedOut is never reset, so a 401 ends
            // this instance.
            block().also {
                offline = false
                notVisible = false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a Result, so it never marks the
            // feed offline.
            throw e
        } catch (e: ApiError.Http) {
            when (e.code) {
                401 -> {
                    signedOut = true
                    offline = false
                    onUnauthorized(e)
                    Result.SIGNED_OUT
                }
                404 -> {
                    notVisible = true
                    offline = false
                    Result.NOT_VISIBLE
                }
                400 -> {
                    // The server refused the cursor: paging ends until the next refresh.
                    Tlog.w("event gallery: the server refused a cursor, paging stops until the next refresh", e)
                    // Offline is left as it was, since the server did answer; with no cursor,
                    // loadMore returns UNCHANGED.
                    nextCursor = null
                    Result.FAILED
                }
                else -> {
                    offline = true
                    Result.FAILED
                }
            }
        } catch (e: ApiError) {
            offline = true
            Result.FAILED
        } catch (e: JSONException) {
            // The server answered, but not in the shape the client reads.
            Tlog.w("event gallery: the server's answer was not the expected shape", e)
            offline = true
            Result.FAILED
        }
    }
}
