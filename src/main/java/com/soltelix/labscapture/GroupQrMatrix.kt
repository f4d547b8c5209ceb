package com.soltelix.labscapture

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Module matrix for a QR code, computed with zxing-core, plus helpers to size and rasterise it
 * with a quiet zone around.
 */
object GroupQrMatrix {
    // Quiet zone width in modules on each side.
    const val QUIET_MODULES = 4

    /** Encodes to a square module grid with no margin of its own, [QUIET_MODULES] around. */
    fun modules(text: String): BitMatrix? {
        if (text.isEmpty()) return null
        return try {
            // A zero width and height with MARGIN 0 yields the smallest grid, one cell per module
            // and no border.
            QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 0,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                ),
            )
        } catch (e: WriterException) {
            // WriterException covers text too long for a QR at level M.
            null
        } catch (e: IllegalArgumentException) {
            // Content the encoder rejects yields no matrix.
            null
        }
    }

    /**
     * Whole px per module for [availablePixels], counting the quiet zone on both sides; at least 1.
     */
    fun pixelsPerModule(
        availablePixels: Int,
        moduleCount: Int,
    ): Int {
        // E.g. 25 modules give 33 with the quiet zone; 300 px gives 9 px per module, using 297.
        // Below 33 px the result is still 1, so the image is wider than the space given.
        val total = moduleCount + 2 * QUIET_MODULES
        return maxOf(1, availablePixels / total)
    }

    /**
     * Rasterises to `IntArray` ARGB pixels: white, then black modules, with the quiet zone baked in.
     * Returns width, height and the pixels.
     */
    fun pixels(m: BitMatrix, k: Int): Triple<Int, Int, IntArray> {
        val quiet = QUIET_MODULES
        val edge = (m.width + 2 * quiet) * k
        // 0xFFFFFFFF is a Long literal, so toInt() is needed to get opaque white as an ARGB Int.
        val out = IntArray(edge * edge) { 0xFFFFFFFF.toInt() }
        for (my in 0 until m.height) {
            for (mx in 0 until m.width) {
                if (!m.get(mx, my)) continue
                val x0 = (mx + quiet) * k
                val y0 = (my + quiet) * k
                for (dy in 0 until k) {
                    // Row-major index of the block's top-left pixel, k pixels per module on a
                    // side.
                    val row = (y0 + dy) * edge + x0
                    for (dx in 0 until k) out[row + dx] = 0xFF000000.toInt()
                }
            }
        }
        return Triple(edge, edge, out)
    }
}
