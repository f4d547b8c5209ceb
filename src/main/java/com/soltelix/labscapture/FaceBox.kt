/*
 * Derives a face rectangle's centre, far edges and area from its origin and size, and tests, moves
 * or scales it.
 */
package com.soltelix.labscapture

/**
 * A face bounding box, in pixels of a [PhotoSize].
 */
data class FaceBox(val x: Float, val y: Float, val w: Float, val h: Float) {
    val midX: Float get() = x + w / 2f
    val midY: Float get() = y + h / 2f
    val maxX: Float get() = x + w
    val maxY: Float get() = y + h
    val area: Float get() = w * h

    /**
     * Edges are inclusive, so a point lying exactly on x or maxX counts as inside.
     */
    fun contains(px: Float, py: Float): Boolean =
        px >= x && px <= maxX && py >= y && py <= maxY

    fun offsetBy(dx: Float, dy: Float): FaceBox = copy(x = x + dx, y = y + dy)

    fun scaledBy(factor: Float): FaceBox = FaceBox(x * factor, y * factor, w * factor, h * factor)
}
