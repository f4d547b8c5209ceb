package com.soltelix.labscapture

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Calls [onCancel] when a vertical drag ends after moving down by at least [threshold] in total. */
internal class SpotEntryPanelSwipeDownToCancelClosure(
    private val threshold: Float,
    private val onCancel: () -> Unit,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Downward movement adds and upward movement subtracts: down 100 then up 40 counts as 60.
        var total = 0f
        // total is reset on every start, end and cancel, so each gesture is measured from zero.
        scope.detectVerticalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = { if (total >= threshold) onCancel(); total = 0f },
            onDragCancel = { total = 0f },
            onVerticalDrag = { _, drag -> total += drag },
        )
    }
}
