/*
 * Builds each read-only printer query once, when the object is first used, from STATUS or INFO
 * plus an argument.
 */
package com.soltelix.labscapture

/**
 * The read-only query commands.
 */
object DnpQueries {
    val STATUS: DnpCommand = DnpFrame.query("STATUS")
    val MEDIA: DnpCommand = DnpFrame.query("INFO", "MEDIA")
    val MQTY: DnpCommand = DnpFrame.query("INFO", "MQTY")
    val FVER: DnpCommand = DnpFrame.query("INFO", "FVER")
    val SERIAL: DnpCommand = DnpFrame.query("INFO", "SERIAL_NUMBER")
}
