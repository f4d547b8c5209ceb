package com.soltelix.labscapture.redesign

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Icon sizes. */
enum class RIconSize(val dp: Dp) { S(18.dp), M(24.dp), L(30.dp) }
