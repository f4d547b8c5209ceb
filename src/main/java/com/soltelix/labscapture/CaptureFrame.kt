package com.soltelix.labscapture

/**
 * Pure-math model of the on-screen capture frame (the rectangle the captured
 * camera region occupies above the control panel), split out so it is
 * unit-testable without a window.
 */
object CaptureFrame {

    /**
     * Space kept clear at the bottom of the preview region for the control panel
     * (dp). The frame is sized and centered within the preview minus this band.
     */
    const val CONTROL_BAND_DP: Float = 124f

    /** Fallback sensor frame (4000×3000) used when the real size is unknown. */
    private const val DEFAULT_LONG = 4000
    private const val DEFAULT_SHORT = 3000

    /**
     * Long/short axes of the sensor frame, with a safe fallback when either
     * dimension is missing or non-positive. This is the single place the fallback
     * lives.
     */
    private fun longShort(captureWidth: Int?, captureHeight: Int?): Pair<Int, Int> =
        if (captureWidth != null && captureHeight != null && captureWidth > 0 && captureHeight > 0) {
            // Ordering by size makes the result the same for 4000×3000 and 3000×4000.
            maxOf(captureWidth, captureHeight) to minOf(captureWidth, captureHeight)
        } else DEFAULT_LONG to DEFAULT_SHORT

    /**
     * Short axis over long axis of the sensor frame, exact rather than rounded.
     */
    fun screenAspect(captureWidth: Int?, captureHeight: Int?): Float {
        // The 4000×3000 fallback gives 3000/4000 = 0.75, and a 1920×1080 sensor gives 0.5625
        // whichever way its size is reported.
        val (long, short) = longShort(captureWidth, captureHeight)
        return short.toFloat() / long.toFloat()
    }

    /** A frame expressed in dp, in the preview area's own coordinates. */
    data class Rect(val left: Float, val top: Float, val width: Float, val height: Float) {
        val bottom: Float get() = top + height
    }

    /**
     * The sensor's pixel size with its long axis horizontal when [landscape] and
     * vertical otherwise. Same fallback as [longShort].
     *
     * @return (width, height).
     */
    fun uprightSize(captureWidth: Int?, captureHeight: Int?, landscape: Boolean): Pair<Int, Int> {
        val (long, short) = longShort(captureWidth, captureHeight)
        // For a 4000×3000 sensor this is 4000×3000 in landscape and 3000×4000 in portrait.
        return if (landscape) long to short else short to long
    }

    /**
     * Overlay box for [guide]: the frame's width and height, swapped when
     * [CaptureOrientation.swapsFrame] says so.
     *
     * @return (boxWidth, boxHeight).
     */
    fun overlayBox(frame: Rect, guide: CaptureOrientation.Guide): Pair<Float, Float> =
        if (CaptureOrientation.swapsFrame(guide)) {
            frame.height to frame.width
        } else {
            frame.width to frame.height
        }

    /**
     * Size and place the capture frame inside [areaWidth]×[areaHeight] (dp), keeping
     * [aspect] (frame width over height) and clearing [CONTROL_BAND_DP] from the
     * bottom. Width-limited first, then re-limited by height if too tall. Centered
     * horizontally; vertically centered in the area above the band.
     */
    fun frame(areaWidth: Float, areaHeight: Float, aspect: Float): Rect {
        // Floored at zero so an area shorter than the band gives a zero-size frame, never a
        // negative height.
        val availH = (areaHeight - CONTROL_BAND_DP).coerceAtLeast(0f)
        var w = areaWidth
        // Example: a 360×800 area with aspect 0.75 gives an available height of 676 and h = 480,
        // which fits. The result is left 0 and top (676 − 480) / 2 = 98.
        var h = w / aspect
        if (h > availH) {          // too tall → height-limit, then re-derive width
            // Example: an 800×500 area with aspect 0.75 gives an available height of 376 and a
            // first h of 1066.7. The height is capped at 376, so w = 282 and left = 259.
            h = availH
            w = h * aspect
        }
        return Rect(
            left = (areaWidth - w) / 2f,
            top = (availH - h) / 2f,
            width = w,
            height = h,
        )
    }
}
