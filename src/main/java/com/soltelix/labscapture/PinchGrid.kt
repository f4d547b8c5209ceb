package com.soltelix.labscapture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

/** Attaches a per-gesture pinch handler; the handler always reads the latest [current] and [onChange]. */
fun Modifier.pinchToResizeGrid(current: Int, onChange: (Int) -> Unit): Modifier = composed {
    val currentState = rememberUpdatedState(current)
    val onChangeState = rememberUpdatedState(onChange)
    // Keyed on Unit so the gesture loop never restarts on recomposition; the remembered states
    // supply the fresh values instead.
    Modifier.pointerInput(Unit) {
        awaitEachGesture(PinchGridStepColumnsClosure(currentState, onChangeState))
    }
}
