package com.soltelix.labscapture

import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** `Modifier.testTag` alias that reads well next to the other modifiers. */
fun Modifier.testTagId(tag: String): Modifier = testTag(tag)
