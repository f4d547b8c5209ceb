package com.soltelix.labscapture

import androidx.compose.ui.graphics.Color

/**
 * The LED colours for one chip: a mark colour, a words colour, and a pill
 * fill.
 */
class ChipColours(
    val mark: Color,
    val words: Color,
    val fill: Color,
)
