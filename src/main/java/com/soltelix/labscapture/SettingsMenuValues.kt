/*
 * Holds the four summary labels shown beside the settings menu entries.
 */
package com.soltelix.labscapture

data class SettingsMenuValues(
    val sources: String,
    val during: String,
    val printing: String,
    val about: String,
)
