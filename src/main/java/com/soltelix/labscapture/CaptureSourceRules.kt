package com.soltelix.labscapture

/**
 * Rules for choosing capture sources. At least one source always stays enabled.
 */
object CaptureSourceRules {
    /** The enabled sources, in the order Phone, Tethered, SMP card. If none is enabled, Phone is returned. */
    fun enabledSources(
        phoneCameraEnabled: Boolean,
        tetheredEnabled: Boolean,
        wifiCardEnabled: Boolean = false,
    ): List<CaptureSource> {
        val out = mutableListOf<CaptureSource>()
        // Adding in this fixed order keeps the list ordered Phone, Tethered, SMP card.
        if (phoneCameraEnabled) out.add(CaptureSource.PHONE)
        if (tetheredEnabled) out.add(CaptureSource.TETHERED)
        if (wifiCardEnabled) out.add(CaptureSource.WIFI_CARD)
        // All flags off still yields Phone, so the result is never empty even with the phone
        // camera disabled.
        if (out.isEmpty()) out.add(CaptureSource.PHONE)
        return out
    }

    /**
     * A source's on/off is plain selection, except the last enabled source can never be disabled: turning it off
     * while it is the only source is rejected. (Off->on is always allowed.)
     */
    fun toggleEnabled(checked: Boolean, totalEnabledCount: Int): Boolean = !checked || totalEnabledCount != 1
}
