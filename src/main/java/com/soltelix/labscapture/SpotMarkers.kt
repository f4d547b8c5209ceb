package com.soltelix.labscapture

import kotlin.math.max
import kotlin.math.min

/**
 * Pure geometry for the spot markers: the spotlight glow around a face and the position of the dot
 * placed next to it.
 */
object SpotMarkers {

    /** A rectangle: origin [x]/[y] at the top-left, [w]/[h] its size. */
    data class Rect(val x: Double, val y: Double, val w: Double, val h: Double)

    // Gap between the dot and the face, as a fraction of the face's height.
    private const val LIFT_OF_FACE_HEIGHT = 0.1

    /** Spotlight animation duration, in milliseconds. */
    const val SPOTLIGHT_MS = 250

    /** Minimum spotlight size, as a fraction. */
    const val MIN_SPOTLIGHT_FRACTION = 0.2

    /**
     * The spotlight ellipse for [face]: centred horizontally on the face and at 90% of its height, with radii
     * of 1.6× the face's width and 2.6× its height. The horizontal radius is at least [minRx], the vertical one
     * at least 1.625 × [minRx]. The gradient stops and core alpha are fixed.
     */
    fun spotlight(face: Rect, minRx: Double = 0.0): Spotlight {
        val cx = face.x + face.w / 2
        val cy = face.y + face.h * 0.9
        val rx = max(face.w * 1.6, minRx)
        // 1.625 is 2.6/1.6, so when minRx wins, the ellipse keeps a square face's proportions:
        // minRx 100 gives at least 100 by 162.5.
        val ry = max(face.h * 2.6, minRx * 1.625)
        return Spotlight(
            cx = cx,
            cy = cy,
            rx = rx,
            ry = ry,
            clearUntil = 0.55f,
            fullAt = 0.8f,
            alpha = 0.62f,
        )
    }

    /**
     * Centre of a dot of diameter [dotPx] placed above [face], horizontally centred on it. If the dot would
     * cross the top of [bounds] it moves into the face instead; the result is then clamped to [bounds]
     * horizontally and to its bottom edge vertically.
     */
    fun dotCentre(face: Rect, bounds: Rect, dotPx: Double): Pt {
        val r = dotPx / 2
        val cx = face.x + face.w / 2
        var y = face.y - face.h * LIFT_OF_FACE_HEIGHT - r
        val top = bounds.y + r
        // If the lifted dot would cross the top of bounds, its centre moves to 10% of the face
        // height below the face top, but never above the top limit. Example: face y 20, h 100, dot
        // 20, bounds y 0 gives y 0 < 10, so y becomes 30.
        if (y < top) y = max(face.y + face.h * LIFT_OF_FACE_HEIGHT, top)
        // Only the bottom edge is clamped here because the top was handled above.
        return Pt(
            min(max(cx, bounds.x + r), bounds.x + bounds.w - r),
            min(y, bounds.y + bounds.h - r),
        )
    }

    /** A point in the same coordinate space as the [Rect]s it was computed from. */
    data class Pt(val x: Double, val y: Double)

    /**
     * The spotlight ellipse (centre [cx]/[cy], radii [rx]/[ry]) and its gradient: stops at [clearUntil] and
     * [fullAt] fractions of the radius, with [alpha] opacity.
     */
    data class Spotlight(
        val cx: Double,
        val cy: Double,
        val rx: Double,
        val ry: Double,
        val clearUntil: Float,
        val fullAt: Float,
        val alpha: Float,
    )
}
