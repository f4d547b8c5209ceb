package com.soltelix.labscapture

/**
 * Android is asked for USB access once per attached printer; plugging in,
 * unplugging and a retry forget the ask so it can be made again.
 */
class UsbPermissionAsk {
    private var asked: Pair<String, Int>? = null

    fun shouldAsk(deviceName: String, deviceId: Int): Boolean = asked != (deviceName to deviceId)

    fun markAsked(deviceName: String, deviceId: Int) {
        asked = deviceName to deviceId
    }

    fun reset() {
        asked = null
    }
}
