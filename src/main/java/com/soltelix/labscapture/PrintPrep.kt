package com.soltelix.labscapture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF

import androidx.exifinterface.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Print preparation: lay an operator photo onto a print canvas and encode it
 * to JPEG.
 *
 * The layout math (scale, rotation, centring) is [PrintFit]; this only draws the
 * result.
 */
object PrintPrep {
    /**
     * Quality for every encoded page, on Android's 0 to 100 JPEG scale.
     */
    private const val JPEG_QUALITY = 95

    /**
     * Draw [source] onto a [width] x [height] white canvas. When [rotate] is
     * null [PrintFit] decides whether to rotate.
     */
    fun render(
        source: Bitmap,
        width: Int,
        height: Int,
        rotate: Boolean? = null,
    ): Bitmap? {
        // Non-positive page sizes return null here instead of reaching createBitmap, which rejects
        // them.
        if (width <= 0 || height <= 0) return null
        val plan = PrintFit.plan(source.width, source.height, width, height, rotate)

        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        // The rotation transform must be undone by restore() once the photo is drawn.
        canvas.save()
        if (plan.rotated) {
            // Moving the origin to the page centre makes the 90 degree turn pivot there, not at
            // the top-left corner.
            canvas.translate(width / 2f, height / 2f)
            canvas.rotate(90f)
            // after rotating 90 the logical dimensions swap about the centre
            canvas.translate(-plan.logicalWidth / 2f, -plan.logicalHeight / 2f)
        }
        val dst = RectF(
            plan.drawnLeft.toFloat(),
            plan.drawnTop.toFloat(),
            (plan.drawnLeft + plan.drawnWidth).toFloat(),
            (plan.drawnTop + plan.drawnHeight).toFloat(),
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // A null source rect draws the whole photo, scaled into dst; the filter flag smooths that
        // scaling.
        canvas.drawBitmap(source, null, dst, paint)
        canvas.restore()
        return out
    }

    /** Encode a prepared page bitmap. Null only if the encoder fails. */
    fun encodeJpeg(bitmap: Bitmap): ByteArray? {
        val out = ByteArrayOutputStream()
        return if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) out.toByteArray() else null
    }

    /** Convenience: render then encode, or null if either step fails. */
    fun renderJpeg(source: Bitmap, width: Int, height: Int, rotate: Boolean? = null): ByteArray? =
        render(source, width, height, rotate)?.let {
            val bytes = encodeJpeg(it)
            // Only the intermediate page bitmap is recycled, after encoding; the caller's source
            // is left alone.
            it.recycle()
            bytes
        }

    /**
     * The photo's pixels, physically upright according to its EXIF
     * orientation. Null if the bytes do not decode; the unrotated bitmap if
     * the orientation cannot be read or the rotation fails.
     */
    fun decodeUpright(jpeg: ByteArray): Bitmap? {
        // Undecodable bytes return null before the EXIF data is read.
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return null
        // An unreadable orientation counts as normal, so the photo is still returned unrotated.
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(jpeg))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // No matrix for this orientation means the decoded bitmap is already upright.
        val matrix: Matrix = Roll.orientationMatrix(orientation) ?: return src
        // createBitmap can hand back src itself, so src is recycled only when a new bitmap came
        // back; on failure src is returned.
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        }.getOrNull()?.also { if (it != src) src.recycle() } ?: src
    }
}
