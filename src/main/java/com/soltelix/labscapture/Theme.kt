/*
 * Defines the brand colours and builds a Material 3 light colour scheme from them, which
 * SMPLabsTheme applies around its content, so screens read colours from MaterialTheme rather than
 * from these constants.
 */
package com.soltelix.labscapture

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand palette.

val Teal = Color(0xFF0EA5B4)        // primary
val TealDark = Color(0xFF0A7D89)    // secondary
val Amber = Color(0xFFFAC024)
val Stranded = Color(0xFFD32F2F)    // error
val Ink = Color(0xFF0F1C26)         // dark text
val Canvas = Color(0xFFF4F7F9)      // app background

/**
 * Light scheme only: primary and secondary share the same container colours, so containers look
 * alike whichever of the two roles they carry.
 */
private val Scheme = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCEFF3),
    onPrimaryContainer = Color(0xFF06333A),
    secondary = TealDark,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCCEFF3),
    onSecondaryContainer = Color(0xFF06333A),
    tertiary = Ink,
    onTertiary = Color.White,
    background = Canvas,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE6EDF1),
    onSurfaceVariant = Color(0xFF4A5C68),
    error = Stranded,
    onError = Color.White,
    outline = Color(0xFF9AAAB5),
)

/**
 * Applies Scheme to everything inside content, with no dark or dynamic variant.
 */
@Composable
fun SMPLabsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
