package com.soltelix.labscapture.redesign

/** The RTone wire vocabulary, with "warn" accepted as an alias for Wait. */
enum class RTone(val wire: String) {
    Ok("ok"), Busy("busy"), Info("info"), Wait("wait"), Bad("bad");

    companion object {
        /**
         * Any other unknown string throws from first; "warn" never round-trips, since Wait writes
         * "wait".
         */
        fun fromWire(s: String): RTone = when (s) {
            "warn" -> Wait
            else -> entries.first { it.wire == s }
        }
    }
}
