package com.soltelix.labscapture

/**
 * Everything we learn about the connected camera, so each captured photo can
 * be tagged with its real origin.
 *
 * The USB fields are known as soon as a tethered camera is detected; the PTP
 * fields fill in once the session's DeviceInfo arrives
 * (see [NikonExperiments.DeviceInfo]).
 */
data class CameraIdentity(
    val usbProductName: String? = null,
    val usbManufacturer: String? = null,
    val usbVendorId: Int? = null,
    val usbProductId: Int? = null,
    val model: String? = null,
    val make: String? = null,
    val firmware: String? = null
) {
    /** Fold a fresh PTP DeviceInfo in, keeping the USB fields. */
    fun withDeviceInfo(info: NikonExperiments.DeviceInfo): CameraIdentity = copy(
        model = CameraIdentities.clean(info.model),
        make = CameraIdentities.clean(info.manufacturer),
        firmware = CameraIdentities.clean(info.firmwareVersion)
    )

    /**
     * Payload fragment for event JSON. Only known fields are included; unknown
     * ones are left out instead of being sent as null.
     */
    fun eventFields(): Map<String, Any> = buildMap {
        // Values set through withDeviceInfo are already cleaned, so they go in as they are.
        model?.let { put("cameraModelName", it) }
        make?.let { put("cameraMake", it) }
        firmware?.let { put("cameraFirmware", it) }
        // IDs are sent as strings formatted by hex4, not as raw Ints.
        usbVendorId?.let { put("usbVendorId", CameraIdentities.hex4(it)) }
        usbProductId?.let { put("usbProductId", CameraIdentities.hex4(it)) }
        // The USB product name is stored uncleaned, so it is cleaned here; if clean yields null,
        // the key is left out.
        CameraIdentities.clean(usbProductName)?.let { put("usbProductName", it) }
    }
}
