package com.soltelix.labscapture

/**
 * Where this visit's prints are meant to go.
 */
enum class PrintMethod {
    STATION,

    BOX,

    USB;

    /**
     * Matching is by exact, case-sensitive enum name; a null or unmatched value takes the
     * fallback.
     */
    companion object {
        /**
         * Reads a saved value. An unknown value falls back to [BOX] when printing was on, otherwise
         * to [STATION].
         */
        fun fromStored(stored: String?, printingWasOn: Boolean): PrintMethod =
            entries.firstOrNull { it.name == stored } ?: if (printingWasOn) BOX else STATION
    }
}
