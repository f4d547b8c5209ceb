package com.soltelix.labscapture

import androidx.compose.runtime.Composable

/**
 * The "Also save photos to this phone" rows.
 */
@Composable
fun SaveToPhoneRows(
    checked: Boolean,
    phoneCameraOn: Boolean,
    notice: String?,
    onChange: (Boolean) -> Unit,
) {
    SettingsGroup(DuringEventCopy.COPIES) {
        // checked && phoneCameraOn shows the switch off while the camera is off, without altering
        // the checked value the caller holds.
        SettingsToggle(
            title = SaveToPhone.TITLE,
            checked = checked && phoneCameraOn,
            onChange = onChange,
            testTag = "settings.saveToPhone",
            // Explains why the switch is disabled.
            subtitle = if (!phoneCameraOn) SaveToPhone.GREYED_REASON else null,
            enabled = phoneCameraOn,
        )
    }
    // What happens to the copies, plus an optional notice line.
    SettingsFootnote(SaveToPhone.WARNING, testTag = "settings.saveToPhone.warning")
    // The notice line appears only when present, styled with Brand.warnText.
    if (notice != null) {
        SettingsFootnote(notice, Brand.warnText, "settings.saveToPhone.notice")
    }
}
