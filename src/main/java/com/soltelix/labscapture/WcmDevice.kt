/*
 * Holds one device entry from the print box's device list, which WcmClient.devices builds with
 * from.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/** Snapshot of one attached device as reported in JSON. */
data class WcmDevice(
    val name: String,
    val printerType: Int,
    val status: Int,
    val media: String,
    val mediaRemaining: Int,
    val lifeCounter: Int,
    val firmwareVersion: String,
    val serialNumber: String,
) {
    companion object {
        /**
         * Missing keys do not fail: optString gives an empty string and optInt gives 0, so a
         * partial reply still yields a device.
         */
        fun from(o: JSONObject) = WcmDevice(
            name = o.optString("name"),
            printerType = o.optInt("printerType"),
            status = o.optInt("status"),
            media = o.optString("media"),
            mediaRemaining = o.optInt("mediaRemaining"),
            lifeCounter = o.optInt("lifeCounter"),
            firmwareVersion = o.optString("firmwareVersion"),
            serialNumber = o.optString("serialNumber"),
        )
    }
}
