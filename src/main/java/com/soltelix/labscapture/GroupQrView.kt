package com.soltelix.labscapture

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlin.math.floor
import kotlin.math.max

/**
 * A square QR for [text]: white plate, black modules, a whole number of px per module, built by
 * plotting individual rects. Draws nothing when [text] can't be encoded.
 */
@Composable
fun GroupQrView(text: String, label: String, modifier: Modifier = Modifier) {
    // Keyed on text so encoding reruns only when text changes; a null matrix returns before
    // anything is drawn, plate included.
    val matrix = remember(text) { GroupQrMatrix.modules(text) } ?: return
    Canvas(modifier.fillMaxWidth().aspectRatio(1f).semantics { contentDescription = label }) {
        val quiet = GroupQrMatrix.QUIET_MODULES
        val total = matrix.width + 2 * quiet
        // Floor so the grid stays inside the measured box and every module keeps the same whole size.
        val k = max(1f, floor(size.minDimension / total))
        val side = k * total
        // Centers the grid in the space floor leaves over: a 300 px box with 33 modules gives k 9,
        // side 297, offset 1.5.
        val origin = Offset((size.width - side) / 2f, (size.height - side) / 2f)

        // The plate spans the quiet zone too, so the code keeps its white border on any
        // background.
        drawRect(color = Color.White, topLeft = origin, size = Size(side, side))
        for (my in 0 until matrix.height) {
            for (mx in 0 until matrix.width) {
                if (!matrix.get(mx, my)) continue
                drawRect(
                    color = Color.Black,
                    topLeft = Offset(origin.x + (mx + quiet) * k, origin.y + (my + quiet) * k),
                    size = Size(k, k),
                )
            }
        }
    }
}
