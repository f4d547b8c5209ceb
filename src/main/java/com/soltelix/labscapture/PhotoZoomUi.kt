package com.soltelix.labscapture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput

/** The zoom link of the enclosing screen, or null when none is provided. */
val LocalPhotoZoomLink = staticCompositionLocalOf<PhotoZoomLink?> { null }

/**
 * The two-finger zoom gesture modifier for a photo, keyed on [state]. Each gesture is handled with
 * the current touch slop, [container] supplying the container size and [base] the fit rect.
 */
internal fun Modifier.photoZoomGestures(
    state: SpotZoomState,
    container: () -> Size,
    base: () -> FitRect,
): Modifier = pointerInput(state) {
    val slop = viewConfiguration.touchSlop
    // The size lambdas are read during each gesture, so a resized container or new fit rect takes
    // effect without restarting the pointer input.
    awaitEachGesture(PhotoZoomUiZoomPanGestureClosure(state, slop, container, base))
}

/**
 * Wires [zoom] to a photo screen's [picked] state and to [LocalPhotoZoomLink] (when present):
 * zoom is disabled while [picked] and reset on picking, the zoomed state is reported through the
 * link, and the zoom is reset whenever the link says the screen is no longer current. No link
 * effects when [LocalPhotoZoomLink] is null, so callers can call it unconditionally.
 */
@Composable
internal fun PhotoZoomEffects(zoom: SpotZoomState, picked: Boolean) {
    // Runs after every successful composition, so enabled follows picked each recomposition.
    SideEffect { zoom.enabled = !picked }
    LaunchedEffect(picked) { if (picked) zoom.reset() }
    val link = LocalPhotoZoomLink.current ?: return
    // Relaunches on each change, reporting every transition.
    LaunchedEffect(zoom.isZoomed) { link.report(zoom.isZoomed) }
    // Reset the zoom whenever this screen stops being the current one.
    LaunchedEffect(link) {
        // snapshotFlow emits the first value and then only changes, so an already non-current
        // screen also resets at launch.
        snapshotFlow { link.isCurrent() }.collect { isCurrent ->
            if (!isCurrent) zoom.reset()
        }
    }
}
