package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.CaptureSource

/** Builds [ClaimFacts] for a capture source. */
object SourceFacts {

    /**
     * Only the source, camera and Wi-Fi fields come from arguments; counters start at zero, the
     * test shot is NONE, and now is in epoch seconds.
     */
    fun of(
        source: CaptureSource,
        cameraName: String? = null,
        cameraConnected: Boolean = false,
        wifiJoined: Boolean = false,
        wifiCardName: String? = null,
    ): ClaimFacts = ClaimFacts(
        claimSourceOf(source),
        cameraConnected,
        cameraName,
        null,
        cameraConnected,
        false,
        null,
        wifiJoined,
        wifiCardName,
        null,
        0,
        0,
        0,
        0,
        0,
        0,
        false,
        null,
        null,
        false,
        false,
        TestShotState.NONE,
        false,
        true,
        now = System.currentTimeMillis() / 1000,
    )

    /** Text key prefix for a capture source. */
    fun keyOf(source: CaptureSource): String = when (source) {
        // These are prefixes; shortName appends ".short", e.g. "src.cable.short".
        CaptureSource.TETHERED -> "src.cable"
        CaptureSource.WIFI_CARD -> "src.wifi"
        CaptureSource.PHONE -> "src.phone"
    }

    /** Short name of the source, from its `.short` text key. */
    fun shortName(source: CaptureSource): String = RedesignText.render(keyOf(source) + ".short")

    /** Lowercases the first character of [s]. */
    fun lc(s: String): String =
        if (s.isNotEmpty()) s[0].lowercase() + s.substring(1) else s
}
