package com.soltelix.labscapture

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** Photo position, zoom and panel layout of the spotting screen. */
private class SpotPanState {
    var x: State<Float>? = null
    var y: State<Float>? = null
    var w: State<Float>? = null
    var h: State<Float>? = null
    var stage: Size = Size.Zero
    var photoSize = PhotoSize(0f, 0f)
    var family = false
    var stripPx = 0f
    /**
     * Only panelTop is Compose state. Changes to the other fields do not trigger recomposition.
     */
    var panelTop by mutableStateOf(0f)
    val zoom = SpotZoomState()

    /**
     * This assumes y, w and h are set whenever x is; otherwise the !! throws.
     */
    fun rect(): FitRect = x?.let { FitRect(it.value, y!!.value, w!!.value, h!!.value) } ?: FitRect.ZERO
    fun photoBottom(): Float = rect().let { it.y + it.height }

    // The same fit the chrome uses.
    fun fitFor(photo: PhotoSize, container: Size, familyMode: Boolean): FitRect =
        SpotChromeRules.photoRect(
            photo,
            PhotoSize(container.width, container.height),
            stripPx,
            familyMode,
        )

    fun baseRect(container: Size): FitRect =
        // Use the animated position when it belongs to this container,
        // otherwise the fit.
        if (container.width > 0f && container.width == stage.width
            && container.height == stage.height && rect().width > 0f
        ) {
            rect()
        } else {
            fitFor(photoSize, container, family)
        }
    fun zoomedRect(container: Size): FitRect = zoom.rect(baseRect(container), container)

    /**
     * The lambdas read stage and baseRect when a gesture runs, not when the modifier is built.
     */
    fun zoomModifier(): Modifier = Modifier.photoZoomGestures(
        zoom,
        { stage },
        { baseRect(stage) },
    )

    // Hands a double tap to the zoom state with the current stage and fit.
    fun onDoubleTap(at: Offset) = zoom.doubleTap(at, stage, baseRect(stage))
}
