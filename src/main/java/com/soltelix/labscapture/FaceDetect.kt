package com.soltelix.labscapture

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device face detection with ML Kit.
 *
 * `accurate` selects ML Kit's accurate performance mode; otherwise the fast mode is used.
 * `minFaceSize` is passed to ML Kit as its minimum face size; the default is 0.05.
 */
object FaceDetect {
    /** The detector's identity, so a reader knows which model produced the geometry. */
    const val DETECTOR_NAME = "google/mlkit-face@android"

    /** Version of the detection ruleset. */
    const val RULESET_VERSION: Int = 4

    /** Default ML Kit minimum face size. */
    const val MIN_FACE_SIZE: Float = 0.05f

    // One detector per (performance mode, minFaceSize) pair, created on demand and cached so each
    // is built once and reused, including across all the sweep tiles.
    private val clients = HashMap<String, FaceDetector>()

    /**
     * The cache is a plain HashMap and faces() may run on several threads at once, so access is
     * serialized here.
     */
    @Synchronized
    private fun client(accurate: Boolean, minFaceSize: Float): FaceDetector {
        // Every distinct minFaceSize value gets and keeps its own detector, because entries are
        // never removed.
        val key = "$accurate/$minFaceSize"
        return clients.getOrPut(key) {
            FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(
                        if (accurate) {
                            FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE
                        } else {
                            FaceDetectorOptions.PERFORMANCE_MODE_FAST
                        },
                    )
                    // landmarks only — NOT contours.
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                    .setMinFaceSize(minFaceSize)
                    .build(),
            )
        }
    }

    /**
     * Detect faces in [bitmap]; boxes clamped to the image, largest-first. With [sweep] >= 2 this
     * also **sweeps** a `sweep`x`sweep` grid of overlapping tiles: faces the whole-image pass misses
     * are caught per-tile, then merged into the whole-image faces.
     *
     * @param sweep grid dimension; 0 or 1 = whole-image only (no sweep).
     * @param accurate ML Kit's accurate performance mode; false = fast mode.
     * @param minFaceSize ML Kit minimum face size, used for the whole image and the sweep tiles.
     */
    suspend fun faces(
        bitmap: Bitmap,
        sweep: Int = 0,
        accurate: Boolean = true,
        minFaceSize: Float = MIN_FACE_SIZE,
    ): List<DetectedFace> {
        // Canned faces are returned exactly as given, without the largest-first sort.
        testFaces?.let { return it(bitmap) }
        val imgSize = PhotoSize(bitmap.width.toFloat(), bitmap.height.toFloat())
        val whole = detect(bitmap, accurate, minFaceSize, imgSize)
        // Any sweep below 2, negatives included, means whole-image only.
        if (sweep < 2) return whole.sortedByDescending { it.box.area }
        return sweeping(bitmap, sweep, accurate, minFaceSize, whole)
            .sortedByDescending { it.box.area }
    }

    /**
     * Run the detector on [bitmap] and return its faces with boxes clamped to [clampTo] (the size
     * the geometry is expressed in — the whole image for a pass, the tile for a sweep tile). Shared
     * by the whole-image pass and each sweep tile so both read identically.
     */
    private suspend fun detect(
        bitmap: Bitmap,
        accurate: Boolean,
        minFaceSize: Float,
        clampTo: PhotoSize,
    ): List<DetectedFace> {
        val found = process(client(accurate, minFaceSize), bitmap)
        return found.map { face ->
            val b = face.boundingBox
            DetectedFace(
                FaceGeometry.clamp(FaceBox(b.left.toFloat(), b.top.toFloat(), b.width().toFloat(), b.height().toFloat()), clampTo),
                interEye(face),
                face.headEulerAngleY,
                face.headEulerAngleZ,
                // Head pitch (chin nod), beside yaw/roll.
                face.headEulerAngleX,
            )
        }
    }

    /**
     * Run the detector over the overlapping tiles of a [grid]x[grid] layout, map each tile's faces
     * to image coordinates and merge them into [startingFrom], the whole-image pass's faces.
     */
    private suspend fun sweeping(
        bitmap: Bitmap,
        grid: Int,
        accurate: Boolean,
        minFaceSize: Float,
        startingFrom: List<DetectedFace>,
    ): List<DetectedFace> {
        val imgSize = PhotoSize(bitmap.width.toFloat(), bitmap.height.toFloat())
        val tw = bitmap.width / grid
        val th = bitmap.height / grid
        // Overlapping tiles: stride tw/2 (half-tile step) with a tw x th window, so a face straddling a
        // tile boundary sits wholly inside an interior tile somewhere — caught once, then deduped.
        val steps = 2 * grid - 1
        // Each tile is recycled as soon as it has been detected; only the merged faces are kept.
        var acc: List<DetectedFace> = startingFrom
        for (ty in 0 until steps) {
            for (tx in 0 until steps) {
                // Integer division throughout. For width 1000 and grid 3, tw = 333 and the left
                // edges are 0, 166, 333, 499 and 666, so tiles stop at column 999 and the
                // remainder column is seen only by the whole-image pass.
                val l = tx * tw / 2
                val t = ty * th / 2
                val tileW = minOf(tw, bitmap.width - l)
                val tileH = minOf(th, bitmap.height - t)
                // Tiles of 32 px or less on a side are skipped. Since every tile is at most
                // width/grid by height/grid, a 100 px wide bitmap with grid 4 (tw = 25) skips
                // every tile and returns only the whole-image faces.
                if (tileW <= 32 || tileH <= 32) continue
                // Tile dims are trimmed to the remaining edge of the bitmap; a tile that can't be
                // cut is skipped.
                val tile =
                    runCatching { Bitmap.createBitmap(bitmap, l, t, tileW, tileH) }.getOrNull()
                        ?: continue
                // A tile whose detection fails contributes no faces; the tile is recycled either way.
                val tileFaces = try {
                    detect(tile, accurate, minFaceSize, PhotoSize(tileW.toFloat(), tileH.toFloat()))
                } catch (e: Exception) {
                    emptyList()
                } finally {
                    // createBitmap can hand back the source itself for a full-size region, and
                    // recycling that would invalidate the caller's bitmap.
                    if (tile != bitmap) tile.recycle()
                }
                // Detect() returned boxes in TILE coordinates (clamped to the tile); shift back to
                // image coordinates, then merge into the accumulated image-space set.
                val imageSpace = tileFaces.map { it.copy(box = it.box.offsetBy(l.toFloat(), t.toFloat())) }
                // Merging after every tile lets each later tile's faces be deduplicated against
                // everything found so far, the whole-image faces included.
                acc = FaceMerge.merge(acc, imageSpace)
            }
        }
        // The final merged set is clamped to the whole image (all faces already image-space).
        return acc.map { it.copy(box = FaceGeometry.clamp(it.box, imgSize)) }
    }

    private fun interEye(face: Face): Float? {
        // Both eye landmarks are required, and the result is null when either one is absent.
        val a = face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
        val b = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
        return FaceGeometry.interEye(a.x, a.y, b.x, b.y)
    }

    internal suspend fun process(detector: FaceDetector, bitmap: Bitmap): List<Face> =
        suspendCancellableCoroutine { cont ->
            val image = InputImage.fromBitmap(bitmap, 0)
            // Each task completes once, so the continuation is resumed exactly once, with the
            // faces or with the failure.
            detector.process(image)
                .addOnSuccessListener { faces -> cont.resume(faces) }
                .addOnFailureListener { e -> cont.resumeWithException(e) }
        }

    /**
     * Test seam — bypasses ML Kit entirely (so it is exercisable on the host JVM) and returns
     * CANNED faces. While non-null, [faces] returns its result instead of running any detection.
     */
    @Volatile
    internal var testFaces: ((Bitmap) -> List<DetectedFace>)? = null
}
