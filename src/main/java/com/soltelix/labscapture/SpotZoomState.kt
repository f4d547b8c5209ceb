package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * The spot overlay's local zoom/pan/double-tap state.
 *
 * A wrapper around [PhotoZoom] so the overlay reads a single observable bag:
 * display rect = base ⊗ zoom.
 */
class SpotZoomState {
    var zoom by mutableStateOf(PhotoZoom())
        private set

    /** When false, gestures are ignored and [rect] returns the base rect. */
    var enabled by mutableStateOf(true)

    val isZoomed: Boolean get() = zoom.isZoomed

    fun reset() {
        // Writes only when not already a default PhotoZoom.
        if (zoom != PhotoZoom()) zoom = PhotoZoom()
    }

    /** The otherwise-unchanged base rect under the current zoom. */
    fun rect(base: FitRect, container: Size): FitRect =
        if (enabled) zoom.apply(base, container.width, container.height) else base

    fun transform(
        centroid: Offset,
        pan: Offset,
        zoomChange: Float,
        container: Size,
        base: FitRect,
    ) {
        if (!enabled) return
        // Pan is this frame's centroid movement, so centroid minus pan is where the fingers were
        // last frame; the zoom maps that point onto the current centroid.
        val from = centroid - pan
        zoom = zoom.transformed(
            zoomChange, from.x, from.y, centroid.x, centroid.y,
            container.width, container.height, base,
        )
    }

    /**
     * Unlike transform and doubleTap, this ignores enabled, so a gesture that ends after disabling
     * still settles.
     */
    fun settle() {
        zoom = zoom.settled()
    }

    fun doubleTap(at: Offset, container: Size, base: FitRect) {
        if (!enabled) return
        zoom = zoom.doubleTapped(at.x, at.y, container.width, container.height, base)
    }
}
