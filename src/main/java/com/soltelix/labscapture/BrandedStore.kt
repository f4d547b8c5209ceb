package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Network-backed holder for the facility's logo-branded delivery images.
 *
 * [BrandedMedia] builds the address and interprets the server's answer. This class only
 * performs the authenticated GET and hands the decoded bitmap to Compose.
 */
class BrandedStore(private val limit: Int = 90) {

    // Insertion-ordered LinkedHashMap; [cached] re-inserts on a hit, so the first key is the
    // least recently used and is the one dropped once there are more than [limit] entries.
    private val cache = LinkedHashMap<String, Bitmap>()

    /**
     * Keys whose fetch has been launched but not finished. Guarded by the cache lock, like cache
     * and outcomes.
     */
    private val inFlight = LinkedHashSet<String>()

    /** Every outcome we've seen, so a screen can explain WHY there was no branded image. */
    private val outcomes = LinkedHashMap<String, BrandedMedia.Served>()

    /** Bumped when a fetch brings an image or a reason, and on [clear], so Compose knows to recompose. */
    var tick by mutableIntStateOf(0)
        private set

    fun cached(photoId: String, size: BrandedMedia.Size): Bitmap? = synchronized(cache) {
        val k = key(photoId, size)
        val bitmap = cache.remove(k) ?: return null
        cache[k] = bitmap // re-insert to mark most-recently-used
        bitmap
    }

    fun served(photoId: String, size: BrandedMedia.Size): BrandedMedia.Served? =
        synchronized(cache) { outcomes[key(photoId, size)] }

    /** The server address and device key [fetch] asks with; null while the phone holds no key. */
    var server: () -> Pair<String, String>? = { null }

    /** [request] from [server], in the caller's scope: returns once the answer is in. */
    suspend fun fetch(photoId: String, size: BrandedMedia.Size) {
        // With no key nothing is fetched and no outcome is recorded.
        val (serverUrl, apiKey) = server() ?: return
        // coroutineScope waits for the job that request launches, so fetch returns only after the
        // load and bookkeeping are done.
        coroutineScope { request(this, serverUrl, apiKey, photoId, size) }
    }

    /**
     * Kick off a fetch unless the image is already cached or in flight. Returns immediately;
     * the image arrives later via [tick].
     */
    fun request(
        scope: CoroutineScope,
        serverUrl: String,
        apiKey: String,
        photoId: String,
        size: BrandedMedia.Size
    ) {
        val k = key(photoId, size)
        synchronized(cache) {
            // Check and mark under one lock, so two callers can't both launch the same key. Only a
            // cached bitmap blocks a new fetch; a remembered outcome without an image does not.
            if (k in cache || k in inFlight) return
            inFlight += k
        }
        // Without a URL the in-flight mark must be released, or this key could never be requested
        // again.
        val urlString = BrandedMedia.url(serverUrl, photoId, size) ?: run {
            synchronized(cache) { inFlight -= k }
            return
        }
        scope.launch {
            val bitmap = try {
                val result = withContext(Dispatchers.IO) { load(urlString, apiKey) }
                synchronized(cache) {
                    if (result != null) outcomes[k] = result.served
                    if (result?.bitmap != null) {
                        cache[k] = result.bitmap
                        // With limit 90, storing a 91st image drops the first key in iteration
                        // order, the least recently used.
                        while (cache.size > limit) {
                            val oldest = cache.keys.firstOrNull() ?: break
                            cache.remove(oldest)
                        }
                    }
                }
                result?.bitmap
            } finally {
                // In finally, so a failed or cancelled load still frees the key for a later
                // request.
                synchronized(cache) { inFlight -= k }
            }
            // A failed load returns null and records nothing, so it does not bump tick.
            if (bitmap != null || served(photoId, size)?.reason != null) {
                tick++
            }
        }
    }

    /** Drop every cached image and remembered outcome. */
    fun clear() {
        synchronized(cache) {
            cache.clear()
            outcomes.clear()
        }
        tick++
    }

    /**
     * The same photo at two sizes gets two separate entries.
     */
    private fun key(photoId: String, size: BrandedMedia.Size) = "$photoId|${size.wire}"

    private class Loaded(val served: BrandedMedia.Served, val bitmap: Bitmap?)

    private fun load(urlString: String, apiKey: String): Loaded? {
        val connection = runCatching { URL(urlString).openConnection() }.getOrNull() as? HttpURLConnection
            ?: return null
        connection.setRequestProperty("x-api-key", apiKey)
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        return try {
            // A non-2xx answer leaves no outcome; finally still disconnects.
            if (connection.responseCode !in 200..299) return null
            val served = BrandedMedia.served(
                connection.getHeaderField("x-smp-variant"),
                connection.getHeaderField("x-smp-branding")
            )
            if (!served.isBranded) {
                // No image to decode. The server has told us why — keep that, don't show a blank.
                Loaded(served, null)
            } else {
                // The body is read only when the server says the image is branded.
                val bytes = connection.inputStream.use { it.readBytes() }
                Loaded(served, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
            }
        } catch (_: Exception) {
            // Errors leave no outcome behind instead of being thrown.
            null
        } finally {
            connection.disconnect()
        }
    }
}
