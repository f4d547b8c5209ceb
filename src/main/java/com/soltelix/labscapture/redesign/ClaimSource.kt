/*
 * Lists the claim sources with their wire strings; fromWire throws NoSuchElementException for an
 * unmatched string.
 */
package com.soltelix.labscapture.redesign

enum class ClaimSource(val wire: String) { NONE("none"), PHONE("phone"), CABLE("cable"), WIFI("wifi"); companion object { fun fromWire(s: String) = entries.first { it.wire == s } } }
