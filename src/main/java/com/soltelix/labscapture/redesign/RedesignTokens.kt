package com.soltelix.labscapture.redesign

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf

/**
 * The redesign's color slots.
 */
val LocalRedesignColors = compositionLocalOf { RedesignColors.light }

/** Provides the redesign color slots; the app currently renders in the LIGHT palette. */
@Composable
fun RedesignTheme(content: @Composable () -> Unit) {
    // The light palette is provided whatever the system dark mode is.
    CompositionLocalProvider(LocalRedesignColors provides RedesignColors.light) {
        content()
    }
}

/** The redesign's theme as the screens read it: [colors] are the slots [RedesignTheme] provides. */
object RT {
    /**
     * This reads the composition local, so it works only during composition. Outside RedesignTheme
     * it falls back to the light default.
     */
    val colors: RedesignColors
        @Composable @ReadOnlyComposable get() = LocalRedesignColors.current
}
