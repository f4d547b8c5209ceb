package com.soltelix.labscapture

/**
 * Where the photo rests while spotting a chosen face.
 */
object SpotPan {

    /** Where the photo rests, in frame coordinates. */
    data class R(val x: Double, val y: Double, val w: Double, val h: Double) {
        /**
         * fx and fy are fractions of the photo, where 0 is one edge and 1 the other. toFraction
         * does the reverse.
         */
        fun toScreen(fx: Double, fy: Double) = SpotMarkers.Pt(x + fx * w, y + fy * h)

        fun toFraction(px: Double, py: Double) = SpotMarkers.Pt((px - x) / w, (py - y) / h)
    }

    /**
     * The photo fitted to the container width. A photo shorter than the frame is
     * centred; a taller one slides to put the face at the frame's middle, clamped
     * so the photo still covers the frame.
     */
    fun pickedRect(
        containerW: Double,
        frameH: Double,
        photoW: Double,
        photoH: Double,
        faceFx: Double,
        faceFy: Double,
    ): R {
        // The zero rect keeps later maths from dividing by zero, but toFraction on it still gives
        // NaN or infinity.
        if (containerW <= 0 || photoW <= 0 || photoH <= 0) return R(0.0, 0.0, 0.0, 0.0)
        val w = containerW
        val h = containerW * photoH / photoW
        val y = if (h <= frameH) {
            (frameH - h) / 2 // letterboxed: centred
        } else {
            // Example: width 400, photo 1000x2000, frame 600 gives h = 800. A face at 0.2 wants y
            // = 140 and is clamped to 0. A face at 0.9 wants -420 and is clamped to -200.
            minOf(0.0, maxOf(frameH - h, frameH / 2 - faceFy * h))
        }
        return R(0.0, y, w, h)
    }
}
