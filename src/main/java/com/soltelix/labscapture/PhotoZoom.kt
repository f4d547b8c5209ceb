package com.soltelix.labscapture

/**
 * The image's zoom + pan, as a value.
 *
 * [apply] takes the fitted rectangle of the unzoomed image and gives the rectangle it takes
 * up when zoomed, so everything drawn over the photo can follow the same rectangle.
 */
data class PhotoZoom(val scale: Float = MIN_SCALE, val tx: Float = 0f, val ty: Float = 0f) {

    val isZoomed: Boolean get() = scale > MIN_SCALE

    companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 5f

        /**
         * A released gesture below this scale counts as unzoomed; see [settled].
         */
        const val SNAP_SCALE = 1.02f
        const val DOUBLE_TAP_SCALE = 2.5f

        /**
         * coerceIn passes NaN through unchanged, so NaN is mapped to MIN_SCALE explicitly.
         */
        fun clampScale(s: Float): Float = if (s.isNaN()) MIN_SCALE else s.coerceIn(MIN_SCALE, MAX_SCALE)
    }

    /** Maps a rectangle measured in the unzoomed fit to where it sits zoomed: scaled about the
     *  canvas centre, then moved by the pan in canvas pixels. */
    fun apply(base: FitRect, canvasWidth: Float, canvasHeight: Float): FitRect {
        // Unzoomed, the fit is returned as is and any tx or ty is ignored.
        if (!isZoomed) return base
        val cx = canvasWidth / 2f
        val cy = canvasHeight / 2f
        // For example, with canvas width 1000, base.x 100, scale 2 and tx 0: x = 500 + (100 - 500)
        // * 2 = -300.
        return FitRect(
            x = cx + (base.x - cx) * scale + tx,
            y = cy + (base.y - cy) * scale + ty,
            width = base.width * scale,
            height = base.height * scale,
        )
    }

    /** Apply a scale change, moving the content under ([fromX], [fromY]) to ([toX], [toY]).
     *  Returns the zoom pinned to [base]. */
    fun transformed(
        zoomFactor: Float, fromX: Float, fromY: Float,
        toX: Float, toY: Float,
        canvasWidth: Float, canvasHeight: Float, base: FitRect,
    ): PhotoZoom {
        // A gesture with no canvas to measure against applies nothing.
        if (canvasWidth <= 0f || canvasHeight <= 0f) return PhotoZoom()
        val nextScale = clampScale(scale * zoomFactor)
        if (nextScale <= MIN_SCALE) return PhotoZoom() // fully zoomed out: back to unzoomed, no stray offset
        val cx = canvasWidth / 2f
        val cy = canvasHeight / 2f
        // The unzoomed point under (fromX, fromY) in the current layout (solve the apply()
        // equation for it).
        val u = (fromX - cx - tx) / scale + cx
        val v = (fromY - cy - ty) / scale + cy
        // Offset the new scale so that point lands on (toX, toY).
        return PhotoZoom(
            scale = nextScale,
            tx = toX - (cx + (u - cx) * nextScale),
            ty = toY - (cy + (v - cy) * nextScale),
        ).clamped(canvasWidth, canvasHeight, base)
    }

    /** Pan by a drag, keeping the image on screen. Does nothing unzoomed. */
    fun panned(panX: Float, panY: Float, canvasWidth: Float, canvasHeight: Float, base: FitRect): PhotoZoom =
        if (!isZoomed) this else copy(tx = tx + panX, ty = ty + panY)
            .clamped(canvasWidth, canvasHeight, base)

    /** Double-tap: zoom in on the tapped spot, or release if already zoomed. */
    fun doubleTapped(tapX: Float, tapY: Float, canvasWidth: Float, canvasHeight: Float, base: FitRect): PhotoZoom =
        if (isZoomed) PhotoZoom()
        else transformed(DOUBLE_TAP_SCALE, tapX, tapY, tapX, tapY, canvasWidth, canvasHeight, base)

    /**
     * Snap a released gesture back to unzoomed when it has barely zoomed at all.
     */
    fun settled(): PhotoZoom = if (scale < SNAP_SCALE) PhotoZoom() else this

    /** Keep the pan within bounds: centred on an axis where the image fits, edges not
     *  leaving the canvas where it does not. Unzoomed or unmeasurable gives no zoom. */
    fun clamped(canvasWidth: Float, canvasHeight: Float, base: FitRect): PhotoZoom {
        // A zero or negative canvas or base size also resets to unzoomed, which drops the current
        // zoom.
        if (!isZoomed || canvasWidth <= 0f || canvasHeight <= 0f || base.width <= 0f || base.height <= 0f) {
            return PhotoZoom()
        }
        return PhotoZoom(
            scale = scale,
            tx = axis(base.x, base.width, canvasWidth / 2f, canvasWidth, tx),
            ty = axis(base.y, base.height, canvasHeight / 2f, canvasHeight, ty),
        )
    }

    private fun axis(origin: Float, size: Float, centre: Float, length: Float, off: Float): Float {
        // Where the near edge lands zoomed, before any pan.
        val newLow = centre + (origin - centre) * scale
        val scaled = size * scale
        // When the image fits on this axis, the incoming pan is discarded. For example, origin
        // 100, size 800, centre 500 and scale 1.2 give newLow 20, scaled 960 and an offset of 0.
        return if (scaled <= length) {
            // Fits on this axis: keep it centred where the unzoomed image was.
            (origin + size / 2f) - (newLow + scaled / 2f)
        } else {
            // Otherwise keep the canvas covered: no edge comes inside it.
            val minOff = length - newLow - scaled
            val maxOff = -newLow
            off.coerceIn(minOff, maxOff)
        }
    }
}
