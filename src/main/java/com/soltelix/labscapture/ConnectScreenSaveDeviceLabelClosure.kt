/*
 * Adapts AppStore.updateDeviceLabel into the save callback the device-name dialogs take.
 */
package com.soltelix.labscapture

internal class ConnectScreenSaveDeviceLabelClosure(private val store: AppStore) : (String) -> Unit {
    override fun invoke(it: String) {
      store.updateDeviceLabel(it)
    }
}
