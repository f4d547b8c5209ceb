/*
 * Draws the three capture-source switches of the connect settings, writing each change straight to
 * the shared AppStore. Whether a switch takes taps comes from CaptureSourceRules.toggleEnabled,
 * given that switch's own state and the caller's enabledCount. A refused tap writes a message into
 * the shared sourceRefusal state instead of changing the store. The shared showCardTest flag is
 * only ever set to true here, through the card-test row.
 */
package com.soltelix.labscapture

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The capture-source toggles of the connect settings sheet. The last source
 * left switched on can't be turned off; tapping it explains why instead.
 */
internal class ConnectScreenCaptureSourceTogglesClosure(
  private val store: AppStore,
  private val enabledCount: Int,
  private val sourceRefusal: MutableState<String?>,
  private val showCardTest: MutableState<Boolean>,
) {

  @Composable
  operator fun invoke(scope: ColumnScope) {
    SettingsToggle(
      title = "Phone camera",
      checked = store.phoneCameraEnabled,
      onChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          // Clearing sourceRefusal before the store write means a toggle that goes through also
          // removes a message left by an earlier refused tap.
          store.updatePhoneCameraEnabled(on)
        }
      },
      testTag = "settings.source.phone",
      enabled = CaptureSourceRules.toggleEnabled(store.phoneCameraEnabled, enabledCount),
      onRefused = remember {
        {
          // Each source writes its own refusal text naming itself, so whichever switch was last
          // refused decides the message.
          sourceRefusal.value = "Phone camera is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    SettingsDivider()
    SettingsToggle(
      title = "Tethered camera",
      subtitle = "A camera on the USB port",
      checked = store.tetheredEnabled,
      onChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          store.updateTetheredEnabled(on)
        }
      },
      testTag = "settings.source.tethered",
      enabled = CaptureSourceRules.toggleEnabled(store.tetheredEnabled, enabledCount),
      onRefused = remember {
        {
          sourceRefusal.value = "Tethered camera is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    SettingsDivider()
    SettingsToggle(
      title = "SolteLix WiFi card",
      subtitle = "Join the card's WiFi first",
      checked = store.wifiCardEnabled,
      onChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          store.updateWifiCardEnabled(on)
        }
      },
      testTag = "settings.source.wificard",
      enabled = CaptureSourceRules.toggleEnabled(store.wifiCardEnabled, enabledCount),
      onRefused = remember {
        {
          sourceRefusal.value = "SolteLix WiFi card is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    // The test row shows only while the WiFi card source is on; turning the source off hides the
    // row but leaves showCardTest as it was.
    if (store.wifiCardEnabled) {
      SettingsDivider()
      SettingsAction(
        title = "Test the WiFi SD card",
        onClick = remember { { showCardTest.value = true } },
        testTag = "settings.cardTest",
        subtitle = "Join the card's WiFi first.",
      )
    }
  }
}
