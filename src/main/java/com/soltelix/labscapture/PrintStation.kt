package com.soltelix.labscapture

/**
 * One printer station as listed by the server.
 */
data class PrintStation(
    /** The station's name. */
    val name: String,
    /** When the station was last seen, as the server sends it. Null when unknown. */
    val lastSeen: String?,
    /** The station's health as the server reports it. */
    val health: String,
)
