package com.soltelix.labscapture

/**
 * Capture sources whose capturing pane is headless (a status line) rather than an
 * interactive viewfinder.
 */
val HEADLESS_SOURCES = setOf(CaptureSource.TETHERED, CaptureSource.WIFI_CARD)
