/*
 * Serves event photo thumbnails from a memory map kept in least-recently-used order and from JPEG
 * files on disk, both keyed by cacheKey. Callers read with cached and on a miss call request,
 * which starts one background load per key: disk file first, else a fetch of thumbPath that is
 * then written and trimmed. The lock on memory guards the in-flight set too. Each successful load
 * bumps tick so Compose readers recompose and call cached again.
 */
package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thumbnails of event photos, held in a bounded in-memory cache and as small files on disk
 * named after the photo's cache key.
 */
class EventThumbs(
    private val dir: File,
    private val fetch: suspend (String) -> ByteArray,
    private val memoryLimit: Int = 150,
    private val diskLimit: Int = 800
) {
    /**
     * Iteration order is recency order because cached re-inserts at the end, so the first key is
     * the least recently used.
     */
    private val memory = LinkedHashMap<String, Bitmap>()
    /**
     * Stops repeat requests launching twice; cleared in finally so a failed or cancelled load can
     * be requested again.
     */
    private val inFlight = LinkedHashSet<String>()

    var tick by mutableIntStateOf(0)
        private set

    /** The thumbnail from memory, if it is there; marks it as most recently used. */
    fun cached(photo: EventPhoto): Bitmap? = synchronized(memory) {
        val key = cacheKey(photo)
        memory.remove(key)?.also { memory[key] = it }
    }

    /** Loads the thumbnail in the background and bumps tick once it has arrived. */
    fun request(scope: CoroutineScope, photo: EventPhoto) {
        val key = cacheKey(photo)
        // Photos whose id is not UUID text are never loaded, so cached stays null for them.
        if (!EventGalleryCache.UUID_TEXT.matches(photo.id)) return
        synchronized(memory) {
            if (memory.containsKey(key) || inFlight.contains(key)) return
            inFlight.add(key)
        }
        scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) { load(photo) }
                if (bitmap != null) {
                    synchronized(memory) {
                        memory[key] = bitmap
                        // Drop the least recently used entries once over the limit.
                        while (memory.size > memoryLimit) memory.remove(memory.keys.first())
                    }
                    tick++
                }
            } finally {
                synchronized(memory) { inFlight.remove(key) }
            }
        }
    }

    private suspend fun load(photo: EventPhoto): Bitmap? {
        // The key is lowercased, so ids differing only in letter case share one file.
        val file = File(dir, cacheKey(photo).lowercase(Locale.ROOT) + ".jpg")
        if (file.exists()) {
            try {
                val bytes = file.readBytes()
                // A file that will not decode falls through to a fresh fetch, whose bytes then
                // overwrite it.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { return it }
                Tlog.w("event gallery: a cached thumbnail would not decode, fetching it again")
            } catch (e: IOException) {
                Tlog.w("event gallery: could not read a cached thumbnail, fetching it again", e)
            }
        }
        val bytes = try {
            fetch(photo.thumbPath)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return null
        }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        try {
            dir.mkdirs()
            file.writeBytes(bytes)
            trimDisk()
        } catch (e: IOException) {
            Tlog.w("event gallery: could not keep a thumbnail on disk", e)
        }
        return bitmap
    }

    /** Deletes the oldest files once there are more than diskLimit. */
    private fun trimDisk() {
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".jpg") } ?: return
        if (files.size <= diskLimit) return
        // Reading a file leaves lastModified alone, so this drops the oldest writes; 805 files
        // with diskLimit 800 lose five.
        for (file in files.sortedBy { it.lastModified() }.take(files.size - diskLimit)) {
            if (!file.delete()) {
                Tlog.w("event gallery: could not trim thumbnail ${file.name}")
            }
        }
    }

    companion object {
        /**
         * A photo with a version gets a key such as "<id>-v2", distinct from the bare id or
         * another version.
         */
        fun cacheKey(photo: EventPhoto): String =
            if (photo.version == null) photo.id else "${photo.id}-v${photo.version}"

        /** The web-sized image behind a tile, for spotting on. */
        suspend fun loadWeb(photo: EventPhoto, fetch: suspend (String) -> ByteArray): Bitmap? =
            withContext(Dispatchers.IO) {
                try {
                    val bytes = fetch(photo.webPath)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Tlog.w("event gallery: could not load the photo to spot on", e)
                    null
                }
            }
    }
}
