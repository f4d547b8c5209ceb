package com.soltelix.labscapture

/** Where a captured image came from. [label] is the display text. */
enum class CaptureSource(val label: String) { PHONE("Phone"), TETHERED("Tethered"), WIFI_CARD("SMP card") }
