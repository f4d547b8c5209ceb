package com.soltelix.labscapture

internal class ConnectScreenConnectSettingsSheetClosure1x1x4x3x3x1(private val store: AppStore) : (String) -> Unit {
    override fun invoke(it: String) {
      store.updateDeviceLabel(it)
    }
}
