package com.soltelix.labscapture

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The capture-source toggles of the connect settings sheet. The last source
 * left switched on can't be turned off; tapping it explains why instead.
 */
internal class ConnectScreenConnectSettingsSheetClosure1x1x1(
  private val store: AppStore,
  private val enabledCount: Int,
  private val sourceRefusal: MutableState<String?>,
  private val showCardTest: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {

  @Composable
  override fun invoke(scope: ColumnScope) {
    SettingsToggle(
      label = "Phone camera",
      checked = store.phoneCameraEnabled,
      onCheckedChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          store.updatePhoneCameraEnabled(on)
        }
      },
      testTag = "settings.source.phone",
      enabled = CaptureSourceRules.toggleEnabled(store.phoneCameraEnabled, enabledCount),
      onDisabledTap = remember {
        {
          sourceRefusal.value = "Phone camera is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    SettingsDivider()
    SettingsToggle(
      label = "Tethered camera",
      detail = "A camera on the USB port",
      checked = store.tetheredEnabled,
      onCheckedChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          store.updateTetheredEnabled(on)
        }
      },
      testTag = "settings.source.tethered",
      enabled = CaptureSourceRules.toggleEnabled(store.tetheredEnabled, enabledCount),
      onDisabledTap = remember {
        {
          sourceRefusal.value = "Tethered camera is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    SettingsDivider()
    SettingsToggle(
      label = "SolteLix WiFi card",
      detail = "Join the card's WiFi first",
      checked = store.wifiCardEnabled,
      onCheckedChange = remember(store) {
        { on: Boolean ->
          sourceRefusal.value = null
          store.updateWifiCardEnabled(on)
        }
      },
      testTag = "settings.source.wificard",
      enabled = CaptureSourceRules.toggleEnabled(store.wifiCardEnabled, enabledCount),
      onDisabledTap = remember {
        {
          sourceRefusal.value = "SolteLix WiFi card is the only capture source switched on. " +
            "Switch another one on first."
        }
      },
    )
    if (store.wifiCardEnabled) {
      SettingsDivider()
      SettingsAction(
        title = "Test the WiFi SD card",
        onClick = remember { { showCardTest.value = true } },
        testTag = "settings.cardTest",
        detail = "Join the card's WiFi first.",
      )
    }
  }
}
