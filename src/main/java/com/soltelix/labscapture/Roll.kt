package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Recent captures, kept on the phone. The newest [FULLS_KEPT] keep their
 * full-resolution photo plus a small thumbnail; older ones keep only the
 * thumbnail, and past [LIMIT] a row leaves the index.
 */
class Roll(private val dir: File, private val scope: CoroutineScope) : GroupRollAccess {

    val items: SnapshotStateList<RollItem> = mutableStateListOf()

    private val thumbCache = HashMap<String, Bitmap>()
    private val thumbOrder = ArrayList<String>()

    // Decoded full-resolution images; [decoding] holds the ids in flight so a
    // file is decoded only once at a time.
    internal val fullCache = HashMap<String, Bitmap>()
    internal val fullOrder = ArrayList<String>()
    internal val decoding = HashSet<String>()

    // Observable counter, so Compose re-reads the caches when they change.
    var cacheTick by mutableIntStateOf(0)
        internal set

    // A single worker, so the file writes and the index never race.
    private val ioLane: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    private val indexFile get() = File(dir, "roll.json")
    internal fun fullFile(id: String) = File(dir, "$id.jpg")
    internal fun thumbFile(id: String) = File(dir, "$id-t.jpg")

    init {
        dir.mkdirs()
        load()
    }

    private fun load() {
        // A missing or unparsable index leaves the roll empty rather than failing construction.
        val text = runCatching { indexFile.readText() }.getOrNull() ?: return
        val a = runCatching { JSONArray(text) }.getOrNull() ?: return
        for (i in 0 until a.length()) items.add(RollItem.fromJson(a.getJSONObject(i)))
        sweepFullsPastBudget()
    }

    // Reclaim the full files of rows already past the budget.
    private fun sweepFullsPastBudget() {
        // Only rows past the first FULLS_KEPT lose their full file. Their rows and thumbnails
        // stay.
        if (items.size <= FULLS_KEPT) return
        val stale = items.drop(FULLS_KEPT).map { it.id }
        scope.launch(ioLane, block = RollSweepFullsPastBudgetClosure(stale, this))
    }

    internal fun persist(snapshot: List<RollItem>) {
        val arr = JSONArray()
        for (item in snapshot) arr.put(item.toJson())
        runCatching { indexFile.writeText(arr.toString()) }
            .exceptionOrNull()?.let { Tlog.w("roll: could not persist index", it) }
    }

    private fun persistAsync() {
        // The snapshot is copied on the caller's thread. ioLane runs one job at a time, so index
        // writes land in the order they were requested.
        val snapshot = items.toList()
        scope.launch(ioLane) { persist(snapshot) }
    }

    /** Store a capture. Returns false when it could NOT be kept — the caller should warn. */
    suspend fun add(
        opId: String, jpeg: ByteArray, name: String? = null, folderId: String? = null, folderName: String? = null,
        shotAtMillis: Long? = null, group: GroupAssignment? = null,
    ): Boolean {
        // The files are written before the row is inserted. The row is added even when the full
        // write fails; only the return value reports it.
        val stored = withContext(ioLane) {
            val ok = writeVerified(fullFile(opId), jpeg)
            if (!ok) Tlog.w("roll: could not store $opId in full (disk full?)")
            // The small copy is best-effort; failing to write it doesn't fail the capture.
            thumbnailBytes(jpeg, 400)?.let {
                try { thumbFile(opId).writeBytes(it) } catch (_: Throwable) {}
            }
            ok
        }
        // Rows are inserted and trimmed on Main because items is observed by Compose. The dropped
        // files are deleted on ioLane afterwards, and only then are the cache entries forgotten on
        // Main.
        val (overflow, snapshot) = withContext(Dispatchers.Main, RollAddInsertAtHeadClosure(this, opId, name, folderId, folderName, shotAtMillis, group))
        withContext(ioLane, RollAddDeleteDroppedFilesClosure(overflow, this, snapshot))
        withContext(Dispatchers.Main, RollAddForgetDroppedCacheClosure(overflow, this))
        return stored
    }

    /** The stored photo, for re-egress. */
    fun rawData(id: String): ByteArray? = try { fullFile(id).readBytes() } catch (_: Throwable) { null }

    /**
     * This checks only the full file, so it is false for a row that is still listed but has aged
     * past FULLS_KEPT.
     */
    fun exists(id: String) = fullFile(id).exists()

    /** The already-decoded full image, if it has been viewed (or prefetched). No I/O. */
    fun cached(id: String): Bitmap? = fullCache[id]

    /** Decode the neighbours of [aroundId], [radius] on each side, in the background. */
    fun prefetch(aroundId: String, radius: Int = 2) {
        val i = items.indexOfFirst { it.id == aroundId }
        if (i < 0) return
        // The range is clamped at both ends; for index 0 with radius 2 it covers 0..2.
        for (j in maxOf(0, i - radius)..minOf(items.size - 1, i + radius)) beginDecode(items[j].id)
    }

    /** Decode [id]'s full image in the background, unless it is cached or already in flight. */
    private fun beginDecode(id: String) {
        if (fullCache.containsKey(id) || id in decoding) return
        // The id is marked before launch, so a second call made before the decode finishes returns
        // early.
        decoding += id
        val file = fullFile(id)
        val fallback = thumbFile(id)
        // The thumbnail file is passed as a fallback for rows whose full file was dropped.
        scope.launch(Dispatchers.IO, block = RollBeginDecodeClosure(file, fallback, this, id))
    }

    internal fun remember(id: String, bmp: Bitmap) {
        fullCache[id] = bmp
        fullOrder += id
        // Each decoded bitmap is large; keep only a few.
        if (fullOrder.size > 7) fullCache.remove(fullOrder.removeAt(0))
    }

    /** A small copy for the grid. Cached so recomposition is never I/O. Null if absent. */
    fun thumb(id: String): Bitmap? {
        thumbCache[id]?.let { return it }
        val bmp = BitmapFactory.decodeFile(thumbFile(id).path) ?: return null
        thumbCache[id] = bmp; thumbOrder += id
        // Drop the oldest entries; a bitmap still listed later stays cached.
        while (thumbOrder.size > THUMBS_IN_MEMORY) {
            val evicted = thumbOrder.removeAt(0)
            if (evicted !in thumbOrder) thumbCache.remove(evicted)
        }
        return bmp
    }

    /** The small copy read from disk, bypassing the cache (for background loaders). */
    fun decodeThumbUncached(id: String): Bitmap? = BitmapFactory.decodeFile(thumbFile(id).path)

    /** Drops [id]'s thumbnail and every copy of it in [thumbOrder]. */
    internal fun forgetThumb(id: String) { thumbCache.remove(id); thumbOrder.removeAll { it == id } }

    fun remove(id: String) {
        // The memory copies go first so no reader sees a cached bitmap for a row that is gone. The
        // files are deleted last, on ioLane.
        fullCache.remove(id); fullOrder.remove(id)
        forgetThumb(id)
        items.removeAll { it.id == id }
        persistAsync()
        scope.launch(ioLane) { fullFile(id).delete(); thumbFile(id).delete() }
    }

    /** A photo moved to another survey carries that name with it. */
    fun updateFolder(id: String, folderId: String?, folderName: String?) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) { items[i] = items[i].copy(folderId = folderId, folderName = folderName); persistAsync() }
    }

    /** Counts one more spot referring to this photo. */
    fun noteSpot(id: String) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) { items[i] = items[i].copy(spots = items[i].spots + 1); persistAsync() }
    }

    /** Every row: the roll does not record events, a phone shoots one event at a time. */
    override fun groupRows(eventId: String): List<GroupRollRow> = items.map {
        GroupRollRow(it.id, it.shotAtMillis, it.groupId, it.groupToken, it.groupSeq, it.groupOpenedAt)
    }

    override fun stampGroup(id: String, assignment: GroupAssignment?) {
        val i = items.indexOfFirst { it.id == id }
        if (i >= 0) {
            items[i] = items[i].copy(groupId = assignment?.groupId, groupToken = assignment?.token,
                groupSeq = assignment?.seq, groupOpenedAt = assignment?.openedAt)
            persistAsync()
        }
    }

    override suspend fun saveNow() {
        val snapshot = items.toList()
        // Unlike persistAsync, this suspends until the index is on disk.
        withContext(ioLane) { persist(snapshot) }
    }

    /** The single latest capture, for the thumbnail at the shutter. */
    val newest: RollItem?
        get() = items.firstOrNull()

    /**
     * Keep the newest [LIMIT] rows. Returns what left ([trimPlan]) so the caller
     * can do the file I/O off the main thread.
     */
    internal fun trim(): Overflow {
        // The plan is taken before rows are removed, because idAt reads from items; trimming first
        // would leave those indices out of range.
        val out = trimPlan(items.size) { items[it].id }
        while (items.size > LIMIT) items.removeAt(items.size - 1)
        return out
    }

    data class Overflow(val fullsDropped: List<String> = emptyList(), val rowsDropped: List<String> = emptyList())

    companion object {
        const val LIMIT = 10_000
        const val FULLS_KEPT = 300
        const val THUMBS_IN_MEMORY = 400
        private const val MAX_DISPLAY_PIXEL = 2400

        /** Which fulls to drop and which rows to drop for a roll of [size] — pure, no I/O. */
        fun trimPlan(size: Int, idAt: (Int) -> String): Overflow = Overflow(
            fullsDropped = if (size > FULLS_KEPT) listOf(idAt(FULLS_KEPT)) else emptyList(),
            rowsDropped = (LIMIT until size).map(idAt))

        /** The power-of-two sample size that keeps the long edge at or above [maxPixel]. */
        fun sampleSizeFor(width: Int, height: Int, maxPixel: Int): Int {
            var sample = 1
            var w = width
            var h = height
            // The loop halves only while the halved long edge stays at or above maxPixel.
            // 6000x4000 toward 2400 gives 2; 4000x3000 toward 400 gives 8, a 500-pixel long edge.
            while (maxOf(w, h) / 2 >= maxPixel) {
                w /= 2
                h /= 2
                sample *= 2
            }
            return sample
        }

        /** The transform for an EXIF orientation value, or null when none is needed. */
        fun orientationMatrix(exifOrientation: Int): Matrix? {
            val m = Matrix()
            when (exifOrientation) {
                2 -> m.postScale(-1f, 1f)
                3 -> m.postRotate(180f)
                4 -> m.postScale(1f, -1f)
                5 -> { m.postRotate(90f); m.postScale(-1f, 1f) }
                6 -> m.postRotate(90f)
                7 -> { m.postRotate(270f); m.postScale(-1f, 1f) }
                8 -> m.postRotate(270f)
                else -> return null
            }
            return m
        }

        /** Decodes [file] downsampled toward [maxPixel] and upright; null if absent or unreadable. */
        fun decode(file: File, maxPixel: Int): Bitmap? {
            if (!file.exists()) return null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            // A zero or negative size from the bounds pass means the file could not be read as an
            // image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxPixel)
            }
            val raw = BitmapFactory.decodeFile(file.path, opts) ?: return null
            // A missing or unreadable EXIF tag counts as 1, which means no transform.
            val orientation = runCatching { ExifInterface(file.path).getAttributeInt("Orientation", 1) }.getOrDefault(1)
            val m = orientationMatrix(orientation) ?: return raw
            // If the rotated copy cannot be made, the image is returned unrotated rather than not
            // at all.
            return runCatching { Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true) }.getOrDefault(raw)
        }

        /** A small upright JPEG of [jpeg], downsampled toward [maxPixel]; null if it can't be decoded. */
        fun thumbnailBytes(jpeg: ByteArray, maxPixel: Int): ByteArray? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
            // Only the width is checked here. A failed bounds pass leaves it non-positive.
            if (bounds.outWidth <= 0) return null
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxPixel)
            }
            var bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts) ?: return null
            val orientation = runCatching {
                ExifInterface(ByteArrayInputStream(jpeg)).getAttributeInt("Orientation", 1)
            }.getOrDefault(1)
            val matrix = orientationMatrix(orientation)
            if (matrix != null) {
                bmp = runCatching { Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true) }.getOrDefault(bmp)
            }
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
            return out.toByteArray()
        }
    }
}
