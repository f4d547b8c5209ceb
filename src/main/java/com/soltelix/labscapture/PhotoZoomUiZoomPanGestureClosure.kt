package com.soltelix.labscapture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

/** Per-gesture pointer loop for the full-screen viewer: pinch to zoom, and pan while zoomed or with
 *  two fingers down. */
internal fun PhotoZoomUiZoomPanGestureClosure(
    state: SpotZoomState,
    slop: Float,
    container: () -> Size,
    base: () -> FitRect
): suspend AwaitPointerEventScope.() -> Unit = photoZoomGestureBlock(state, slop, container, base)

// Restricted suspend calls need the pointer scope as receiver, so the loop runs inside a receiver lambda.
private fun photoZoomGestureBlock(
    state: SpotZoomState,
    slop: Float,
    container: () -> Size,
    base: () -> FitRect
): suspend AwaitPointerEventScope.() -> Unit = { photoZoomGesture(state, slop, container, base) }

private suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.photoZoomGesture(
    state: SpotZoomState,
    slop: Float,
    container: () -> androidx.compose.ui.geometry.Size,
    base: () -> FitRect
) {
    // The first down starts the gesture even if another handler consumed it; only the events after
    // it are filtered.
    awaitFirstDown(requireUnconsumed = false)
    var pastSlop = false
    // These sums grow only until the slop is passed, then stay as they are.
    var zoomAcc = 1f
    var panAcc = Offset.Zero
    do {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // While disabled, events are still awaited, so the loop ends when the fingers lift and
        // settle still runs.
        if (!state.enabled) continue
        // Skip events another handler already consumed.
        if (event.changes.any { it.isConsumed }) continue
        val pressed = event.changes.count { it.pressed }
        val panAllowed = state.isZoomed || pressed >= 2   // 1-finger pan only when zoomed
        val zoomChange = event.calculateZoom()
        val panChange = event.calculatePan()

        if (!pastSlop) {
            zoomAcc *= zoomChange
            if (panAllowed) panAcc += panChange
            val size = event.calculateCentroidSize(useCurrent = false)
            // Zoom slop is in pixels: a 0.9 zoom with a 200 px centroid size is 20 px of finger
            // travel.
            if ((kotlin.math.abs(1f - zoomAcc) * size) > slop || panAcc.getDistance() > slop) pastSlop = true
        }
        // One finger while not zoomed has no zoom and no pan, so its moves are left unconsumed for
        // other handlers.
        if (pastSlop && (panAllowed || zoomChange != 1f)) {
            if (zoomChange != 1f || panChange != Offset.Zero) {
                state.transform(
                    centroid = event.calculateCentroid(useCurrent = true),
                    pan = if (panAllowed) panChange else Offset.Zero,
                    zoomChange = zoomChange,
                    container = container(), base = base()
                )
            }
            // Consume moved pointers so handlers beneath don't react to the pinch/pan.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
    // Runs once every finger is up, whether or not the slop was ever passed.
    state.settle()
}
