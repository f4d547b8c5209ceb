package com.soltelix.labscapture

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/**
 * True once the raw value has settled: either the typing pause has elapsed, or
 * the field just lost focus with something in it. Resets whenever the raw value
 * changes, so a problem is not shown mid-entry. This is presentation state only.
 */
@Composable
fun rememberContactSettled(raw: String, focused: Boolean): Boolean {
    var settled by remember { mutableStateOf(false) }
    // Keyed on raw, so every edit cancels the pending delay; only a SETTLE_MS pause after the last
    // change settles it. Blank never settles.
    LaunchedEffect(raw) {
        settled = false
        if (raw.isBlank()) return@LaunchedEffect
        delay(ContactProblem.SETTLE_MS)
        settled = true
    }
    // Starts from the current focus, so the first run never counts as losing focus.
    var wasFocused by remember { mutableStateOf(focused) }
    LaunchedEffect(focused) {
        if (wasFocused && !focused && raw.isNotBlank()) settled = true
        wasFocused = focused
    }
    return settled
}
