package com.soltelix.labscapture

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** `Modifier.testTag` alias that reads well next to the other modifiers. */
fun Modifier.testTagId(tag: String): Modifier = testTag(tag)

/** [testTagId] in function form, as some screens call it. */
@JvmName("testTagIdOf")
fun testTagId(modifier: Modifier, tag: String): Modifier = modifier.testTag(tag)

/** At least the 48 dp square a thumb can hit (Android's minimum touch target). */
fun Modifier.thumbSquare(): Modifier = sizeIn(minWidth = 48.dp, minHeight = 48.dp)

/** [thumbSquare] in function form, as some screens call it. */
@JvmName("thumbSquareOf")
fun thumbSquare(modifier: Modifier): Modifier = modifier.thumbSquare()

/** At least 48 dp high, the minimum touch target, for full-width buttons. */
fun Modifier.thumbHeight(): Modifier = heightIn(min = 48.dp)
