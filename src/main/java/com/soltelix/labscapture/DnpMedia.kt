package com.soltelix.labscapture

/** Printable paper sizes by the media code the printer reports. */
object DnpMedia {
    /**
     * Display name for a media code; an unknown code falls back to a translated phrase showing the
     * raw number.
     */
    fun words(code: Int): String = when (code) {
        150 -> "4x6"
        151 -> "4x8"
        160 -> "4.5x6"
        161 -> "4.5x8"
        else -> tr("media code $code", "código de papel $code", "code de papier $code", "código de papel $code", "Papiercode $code")
    }

    /** Whether a page known as [code] takes a 4x6 print as-is. An unknown
     *  code (null) counts as taking it. */
    fun takes4x6(code: Int?): Boolean = code == null || code == 150
}
