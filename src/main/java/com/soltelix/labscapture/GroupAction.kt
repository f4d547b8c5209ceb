package com.soltelix.labscapture

/**
 * The operator group actions on the wire, and the human-readable phrase each is
 * queued under.
 */
enum class GroupAction(val wire: String, val queueLabel: String) {
    OPEN("open", "start a group"),
    CLOSE("close", "end a group"),
    CONTINUE("continue", "continue a group"),
    RECIPIENT("recipient", "add a group number"),
    SPLIT("split", "split a group"),
    MOVE("move", "move photos to a group");

    companion object {
        /**
         * Exact, case-sensitive match. Null or unknown text gives null. Wire strings must stay
         * unique because the first match wins.
         */
        fun fromWire(text: String?): GroupAction? = entries.firstOrNull { it.wire == text }
    }
}
