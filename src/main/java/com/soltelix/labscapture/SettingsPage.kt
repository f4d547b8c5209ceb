/*
 * Lists the settings sections in order, each with its title string resource; SettingsMenuValues
 * has no summary for DIAGNOSTICS.
 */
package com.soltelix.labscapture

import androidx.annotation.StringRes

/** User-facing sections under the main settings menu. */
enum class SettingsPage(
    @param:StringRes val titleRes: Int,
) {
    SOURCES(R.string.settings_page_sources),
    DURING(R.string.settings_page_during),
    PRINTING(R.string.settings_page_printing),
    DIAGNOSTICS(R.string.settings_page_diagnostics),
    ABOUT(R.string.settings_page_about),
}
