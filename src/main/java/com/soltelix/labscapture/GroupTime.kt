package com.soltelix.labscapture

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Timestamps for group records: UTC ISO-8601 with milliseconds and a
 * trailing `Z` ("2026-04-30T09:00:00.000Z").
 */
object GroupTime {
    /**
     * The literal 'Z' is only correct because the zone is fixed to UTC.
     */
    private val FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    fun iso(millis: Long): String = FORMAT.format(Instant.ofEpochMilli(millis))
}
