package com.soltelix.labscapture

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * How a photo fills a page: scaled to cover it, centred, turned a quarter when
 * [rotated]. The drawn rectangle is in the page's [logicalWidth] x [logicalHeight]
 * frame, which is the page turned when the photo is; [croppedFraction] is the part
 * of the photo that falls off the page.
 */
data class PrintFit(
    val rotated: Boolean,
    val logicalWidth: Int,
    val logicalHeight: Int,
    val drawnLeft: Int,
    val drawnTop: Int,
    val drawnWidth: Int,
    val drawnHeight: Int,
    val croppedFraction: Double,
) {
    /** Enough is cut off that someone at an edge may be lost. */
    val isSevereCrop: Boolean get() = croppedFraction >= SEVERE_CROP

    companion object {
        /** A 16:9 photo on 4x6 loses about 16%, a 4:3 one 11%: the wider shapes earn the warning. */
        const val SEVERE_CROP = 0.15

        /** [rotate] null turns the photo when its orientation differs from the page's. */
        fun plan(srcW: Int, srcH: Int, width: Int, height: Int, rotate: Boolean?): PrintFit {
            // With no override, a landscape photo on a portrait page, or the reverse, is turned.
            val rotated = rotate ?: ((srcW > srcH) != (width > height))
            val w = if (rotated) height else width
            val h = if (rotated) width else height
            // The larger scale covers the page in both directions, so one side may overhang.
            val scale = max(w / srcW.toDouble(), h / srcH.toDouble())
            val drawnW = (srcW * scale).roundToInt()
            val drawnH = (srcH * scale).roundToInt()
            // A 4000x3000 photo on 1800x1200: scale 0.45, drawn 1800x1350, kept 0.889, cropped
            // about 11%.
            val kept = (w.toDouble() * h) / (drawnW.toDouble() * drawnH)
            // Offsets are zero or negative, centring the overhang; coerceIn keeps rounding from
            // giving a fraction outside 0 to 1.
            return PrintFit(rotated, w, h, (w - drawnW) / 2, (h - drawnH) / 2, drawnW, drawnH, (1 - kept).coerceIn(0.0, 1.0))
        }
    }
}
