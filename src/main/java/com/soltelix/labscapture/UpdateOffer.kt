package com.soltelix.labscapture

/** A newer build offered by the server: its version name, build number and download url. */
data class UpdateOffer(val version: String, val build: Long, val url: String)
