package com.soltelix.labscapture

/** A rectangle in container pixels: where a fitted photo (or a box over it) sits. */
data class FitRect(val x: Float, val y: Float, val width: Float, val height: Float) {
    fun contains(px: Float, py: Float): Boolean =
        px >= x && px <= x + width && py >= y && py <= y + height

    companion object {
        val ZERO = FitRect(0f, 0f, 0f, 0f)
    }
}
