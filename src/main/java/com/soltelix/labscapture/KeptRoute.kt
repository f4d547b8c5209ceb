/*
 * Holds one nullable station name; data class equality compares by content.
 */
package com.soltelix.labscapture

data class KeptRoute(val station: String?)
