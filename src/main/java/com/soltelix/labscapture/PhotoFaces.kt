package com.soltelix.labscapture

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class PhotoFaces {
    private var loadedFor: String? = null

    /** Faces the server reports for the shown photo. */
    var faces by mutableStateOf(emptyList<ServerFaceDto>())
        private set
    var local by mutableStateOf(emptyList<DetectedFace>())
        private set

    /** Pixel size the server's boxes are expressed in. */
    var imageSize by mutableStateOf(PhotoSize(0f, 0f))
        private set
    var localSize by mutableStateOf(PhotoSize(0f, 0f))
        private set
    /** True while [load] is fetching or detecting faces. */
    var looking by mutableStateOf(false)
        private set

    /** Taken from a server answer that carries the flag; null until then. */
    var isGuestReference: Boolean? by mutableStateOf(null)
        private set

    var trouble: String? by mutableStateOf(null)
        private set

    data class Drawable(
        val detectionId: String?,
        val box: FaceBox,          // 0…1 fractions of the displayed image
        val spot: ServerSpotDto?,
        val suggestion: ServerSuggestionDto? = null,
    )

    /**
     * Load the faces for one photo. The server's faces are used when it has
     * already looked at the photo; otherwise this phone detects them on
     * [bitmap] (at [sweep]) and, when signed in, contributes what it found.
     * Does nothing when the same photo at the same size is already loaded.
     */
    suspend fun load(client: ApiClient?, photoId: String?, bitmap: Bitmap, size: PhotoSize, sweep: Int = 0) {
        /**
         * The key pairs the photo id, or "local" when there is none, with the bitmap's pixel size.
         * For example "p7@1080x720" differs from "p7@2160x1440", so a sharper bitmap of the same
         * photo loads again.
         */
        val key = "${photoId ?: "local"}@${bitmap.width}x${bitmap.height}"
        Tlog.d("faces: load $key (already=$loadedFor)")
        if (loadedFor == key) return
        /**
         * This is set before any work, so a repeat call for the same key returns at once. Only
         * cancellation clears it. A detector failure or a rejected contribution keeps it, so the
         * same key is not tried again.
         */
        loadedFor = key
        looking = true
        trouble = null
        try {
            val bitmapDims = PhotoSize(bitmap.width.toFloat(), bitmap.height.toFloat())
            imageSize = if (size.width > 0f) size else bitmapDims

            if (client != null && !photoId.isNullOrEmpty()) {
                // A failed fetch falls through to on-device detection.
                val r = try {
                    client.photoFaces(photoId)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    null
                }
                if (r != null) {
                    // Only a returned flag updates the indicator.
                    r.isGuestReference?.let { isGuestReference = it }
                    // The server's pixel size replaces the caller's only when its width is
                    // positive.
                    if (r.image.width > 0f) imageSize = r.image
                    if (r.looked) {
                        faces = r.faces
                        // A server that has looked wins outright. Detection is skipped and any
                        // earlier local result stays as it was.
                        return
                    }
                }
            }

            val detected = try {
                FaceDetect.faces(bitmap, sweep)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Tlog.w("faces: the detector failed on $key", e)
                trouble = tr(
                    "Could not look for faces here.",
                    "No se pudo buscar rostros aquí.",
                    "Impossible de chercher des visages ici.",
                    "Não foi possível procurar rostos aqui.",
                    "Hier konnte nicht nach Gesichtern gesucht werden.",
                )
                return
            }
            // A smaller bitmap's result never replaces a larger one's.
            val stale = localSize.width > bitmapDims.width
            // Dropping here also skips the contribution, leaving the server's faces and the larger
            // local result as they were.
            if (stale) return
            local = detected
            localSize = bitmapDims
            Tlog.d("faces: found ${detected.size} on ${bitmapDims.width.toInt()}x${bitmapDims.height.toInt()}")
            if (client != null && !photoId.isNullOrEmpty()) {
                val answered = try {
                    val tier1 = payload(detected, bitmapDims, imageSize)
                    client.contributeFaces(
                        photoId = photoId,
                        model = "google/mlkit-face@android",
                        version = 4,
                        image = bitmapDims,
                        faces = tier1,
                    )
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    // A rejected contribution keeps what this phone found.
                    Tlog.w("faces: could not contribute what this phone found", e)
                    // The local result was stored above, so drawing falls back to it while the
                    // server's faces stay unchanged.
                    return
                }
                faces = answered.faces
                answered.isGuestReference?.let { isGuestReference = it }
                if (answered.image.width > 0f) imageSize = answered.image
            }
        } catch (c: CancellationException) {
            // Interrupted: the next call loads this photo again.
            loadedFor = null
            throw c
        } finally {
            // This runs on every exit, including the early returns, so the indicator never stays
            // on.
            looking = false
        }
    }

    /** Takes a server answer as the faces to draw. */
    fun apply(answer: PhotoFacesDto) {
        faces = answer.faces
        if (answer.image.width > 0f) imageSize = answer.image
    }

    /** Re-read the faces the server currently attributes to [photoId], moving
     *  boxes only. Unlike [load] this reads no bitmap and runs no detector.
     *  Failure keeps what is drawn. */
    suspend fun refresh(client: ApiClient?, photoId: String?) {
        if (client == null || photoId.isNullOrEmpty()) return
        val r = try {
            client.photoFaces(photoId)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            return
        }
        faces = r.faces
        if (r.image.width > 0f) imageSize = r.image
    }

    /**
     * The boxes to draw, as fractions. The server's faces win where there are
     * any, with overlapping duplicates merged into one box; otherwise this
     * phone's own detections are drawn.
     */
    val drawable: List<Drawable>
        get() {
            // Server faces are drawn only when both sides of their pixel size are positive.
            // Otherwise the local detections are used, even if server faces exist.
            if (faces.isNotEmpty() && imageSize.width > 0f && imageSize.height > 0f) {
                return mergeDuplicates(faces.map {
                    Drawable(it.detectionId, FaceGeometry.asFractions(it.box, imageSize), it.spot, it.suggestion)
                })
            }
            if (localSize.width <= 0f || localSize.height <= 0f) return emptyList()
            return local.map {
                Drawable(null, FaceGeometry.asFractions(it.box, localSize), null)
            }
        }

    companion object {
        /** Default sweep for on-device detection. */
        const val SWEEP = 0

        /**
         * Keeps one box per overlapping group. Of two overlapping boxes the one
         * carrying a spot wins, then the one carrying a suggestion, then the
         * larger one; on a tie the earlier box stays.
         */
        internal fun mergeDuplicates(rows: List<Drawable>): List<Drawable> {
            val kept = ArrayList<Drawable>()
            for (face in rows) {
                // Each row is matched only against the first kept box it overlaps. A winner takes
                // that box's place, so the order of first appearance is kept.
                val dup = kept.indexOfFirst { FaceMerge.overlaps(it.box, face.box) }
                if (dup < 0) {
                    kept += face
                    continue
                }
                val have = kept[dup]
                val haveWins = when {
                    // A kept box with a spot always wins, even if the newcomer also has one.
                    have.spot != null -> true
                    face.spot != null -> false
                    have.suggestion != null && face.suggestion == null -> true
                    face.suggestion != null && have.suggestion == null -> false
                    else -> !(face.box.area > have.box.area)
                }
                kept[dup] = if (haveWins) have else face
            }
            return kept
        }

        /**
         * The contribution rows: each box as detected, with score, grade,
         * reasons and inter-eye distance taken at the original's scale, plus
         * yaw and roll where known.
         */
        fun payload(faces: List<DetectedFace>, measured: PhotoSize, original: PhotoSize): JSONArray {
            // The scale comes from widths alone, and is 1 when either width is zero. For example,
            // measured 1000 and original 4000 give a scale of 4.
            val scale = if (measured.width > 0f && original.width > 0f) original.width / measured.width else 1f
            val arr = JSONArray()
            for (d in faces) {
                // Scaled values feed only the grade, score and inter-eye distance. The x, y, w and
                // h sent are the detected box in measured pixels, matching the image size sent
                // with them.
                val box = d.box.scaledBy(scale)
                val scaled = d.copy(
                    box = box,
                    interEyePx = if (d.interEyePx != null) d.interEyePx * scale else null,
                )
                val g = FaceGrade.grade(scaled)
                val o = JSONObject()
                    .put("x", d.box.x)
                    .put("y", d.box.y)
                    .put("w", d.box.w)
                    .put("h", d.box.h)
                    .put("score", FaceGrade.score(scaled))
                    .put("grade", g.grade)
                    .put("reasons", JSONArray(g.reasons))
                if (scaled.interEyePx != null) o.put("inter_eye_px", scaled.interEyePx.toFloat())
                // Yaw is sent as its absolute value, while roll keeps its sign.
                if (d.yawDegrees != null) o.put("yaw", kotlin.math.abs(d.yawDegrees).toFloat())
                if (d.rollDegrees != null) o.put("roll", d.rollDegrees.toFloat())
                arr.put(o)
            }
            return arr
        }

        /**
         * Detects the faces on [bitmap] and contributes them for [photoId].
         * Returns false when detection or the contribution failed.
         */
        suspend fun detectAndContribute(
            client: ApiClient, photoId: String, bitmap: Bitmap,
            original: PhotoSize,
        ): Boolean {
            val local = PhotoSize(bitmap.width.toFloat(), bitmap.height.toFloat())
            val measured = try {
                FaceDetect.faces(bitmap, SWEEP)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Tlog.w("faces: the detector failed on $photoId (queue retry)", e)
                return false
            }
            try {
                client.contributeFaces(
                    photoId = photoId,
                    model = "google/mlkit-face@android",
                    version = 4,
                    image = local,
                    faces = payload(measured, local, if (original.width > 0f) original else local),
                )
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                Tlog.w("faces: could not contribute what this phone found (queue retry)", e)
                return false
            }
            return true
        }
    }
}
