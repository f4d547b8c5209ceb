package com.soltelix.labscapture.redesign

import androidx.compose.ui.graphics.Color

/** Background, border and text colors of one tone. */
data class ToneColors(val bg: Color, val line: Color, val text: Color)
