package com.soltelix.labscapture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * One gesture over the gallery grid: the zoom of a two-finger pinch is summed while the fingers are
 * down, and on release the column count steps once ([GalleryColumns.stepped]) if that changes it.
 * One finger (a tap or a scroll) passes through untouched.
 */
internal fun PinchGridStepColumnsClosure(
    current: State<Int>,
    onChange: State<(Int) -> Unit>,
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown(requireUnconsumed = false)
    var zoom = 1f
    do {
        val event = awaitPointerEvent()
        // Only events with two or more fingers count and are consumed, so single-finger scrolls
        // and taps reach the grid.
        if (event.changes.count { it.pressed } > 1) {
            // The zoom is a product: 1.2 then 1.25 makes 1.5.
            zoom *= event.calculateZoom()
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
    val next = GalleryColumns.stepped(current.value, zoom)
    if (next != current.value) onChange.value(next)
}
