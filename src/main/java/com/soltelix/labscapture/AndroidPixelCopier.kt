package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint

import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Android pixel copier that downsamples to an event size and bakes the EXIF orientation
 * upright.
 *
 *  - The decode sample size is the largest power of two that still leaves the long side at or
 *    above the target, and the result is then scaled down to the target exactly.
 *  - Decode failures and out-of-memory errors are logged and give null instead of throwing.
 *  - Every bitmap made along the way is recycled in a finally.
 */
object AndroidPixelCopier : PixelCopier {

    override fun makeCopy(original: ByteArray, exifOrientation: Int, maxLongSide: Int): PixelCopy? {
        var decoded: Bitmap? = null
        var upright: Bitmap? = null
        var rendered: Bitmap? = null
        return try {
            // A bounds-only decode reads the width and height without allocating any pixels.
            val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(original, 0, original.size, probe)
            val sourceWidth = probe.outWidth
            val sourceHeight = probe.outHeight
            // An unreadable or empty image leaves the bounds at zero or below, so null is returned
            // before any bitmap exists.
            if (sourceWidth <= 0 || sourceHeight <= 0) return null

            val longSide = max(sourceWidth, sourceHeight)
            var sampleSize = 1
            // Doubles the sample while the long side stays at or above the target. Example: 4000
            // px long and a target of 1000 gives 2, then 4, and stops before 8 because 4000 / 8 =
            // 500.
            while (longSide / (sampleSize * 2) >= maxLongSide) {
                sampleSize *= 2
            }
            decoded = decodeWithRetry(sampleSize) { sample ->
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    // Pinned so the decode always lands in a plain ARGB_8888 bitmap.
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }.let { BitmapFactory.decodeByteArray(original, 0, original.size, it) }
            } ?: return null

            val matrix = Matrix()
            // Capped at 1 so the image is only ever shrunk. Example: a 1500 px long side and a
            // target of 1000 gives about 0.667.
            val resizeScale = min(1f, maxLongSide.toFloat() / max(decoded.width, decoded.height))
            when (exifOrientation) {
                2 -> matrix.postScale(-1f, 1f)
                3 -> matrix.postRotate(180f)
                4 -> matrix.postScale(1f, -1f)
                5 -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
                6 -> matrix.postRotate(90f)
                7 -> { matrix.postRotate(-90f); matrix.postScale(-1f, 1f) }
                8 -> matrix.postRotate(-90f)
            }
            if (resizeScale < 1f) {
                matrix.postScale(resizeScale, resizeScale)
            }
            // When nothing needs rotating or scaling, the decoded bitmap itself is used, so
            // upright and decoded are the same object.
            val oriented = (if (matrix.isIdentity) {
                decoded
            } else {
                Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            }).also { upright = it }
            // JPEG has no alpha, so transparent pixels are flattened onto white.
            val opaque = if (oriented.hasAlpha()) {
                Bitmap.createBitmap(oriented.width, oriented.height, Bitmap.Config.ARGB_8888)
                    .also { rendered = it }
                    .also { Canvas(it).also { canvas ->
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(oriented, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                    } }
            } else {
                oriented
            }

            // Re-encode as JPEG at quality 92.
            val baos = ByteArrayOutputStream()
            if (!opaque.compress(Bitmap.CompressFormat.JPEG, 92, baos)) return null
            // The reported size is the long side of the image as encoded, after rotation and
            // scaling.
            PixelCopy(baos.toByteArray(), max(opaque.width, opaque.height))
        } catch (t: Exception) {
            Tlog.w("camera: could not make an event-size copy", t)
            null
        } catch (oom: OutOfMemoryError) {
            Tlog.w("camera: not enough memory for an event-size copy", oom)
            null
        } finally {
            // Each reference may point at the same bitmap as the one below it. The identity checks
            // make sure each bitmap is recycled only once.
            rendered?.takeIf { it !== upright }?.recycle()
            upright?.takeIf { it !== decoded }?.recycle()
            decoded?.recycle()
        }
    }
}
