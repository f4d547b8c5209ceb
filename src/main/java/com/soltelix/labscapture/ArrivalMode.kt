package com.soltelix.labscapture

/**
 * How a photo reached the app.
 *
 * Kept as plain strings rather than an enum.
 */
object ArrivalMode {

    /** Downloaded the moment it was shot. */
    const val LIVE = "live"

    /** Found on the card after it was shot, picked up by an automatic import. */
    const val CARD_CATCHUP = "card_catchup"

    /** Imported on the user's request. */
    const val IMPORT_BUTTON = "import_button"

    /** Used when how the photo arrived is not known. */
    const val UNKNOWN = "unknown"

    /** The values that may be sent. */
    private val sendable = setOf(LIVE, CARD_CATCHUP, IMPORT_BUTTON, UNKNOWN)
    /**
     * Null is never valid, and neither is any string outside the four known values.
     */
    fun valid(mode: String?) = mode != null && mode in sendable

    /** The mode if it is one of the known values, otherwise null. */
    fun clean(mode: String?): String? = mode?.takeIf { it in sendable }

    /**
     * The mode to attribute to a synced photo: the stored one if it is known, otherwise [LIVE]
     * for a live photo and [UNKNOWN] for the rest.
     */
    fun effective(arrival: String?, live: Boolean): String =
        clean(arrival) ?: if (live) LIVE else UNKNOWN

    /** [CARD_CATCHUP] for an automatic import, [IMPORT_BUTTON] for one the user asked for. */
    fun forMissedImport(automatic: Boolean): String =
        if (automatic) CARD_CATCHUP else IMPORT_BUTTON

    /**
     * What actually reaches the framework for one download: the mode-aware callback when there
     * is one, otherwise the plain one, or null when neither exists.
     */
    fun <R> pick(
        withMode: ((ByteArray, String?, String) -> R)?,
        plain: ((ByteArray, String?) -> R)?,
        bytes: ByteArray,
        name: String?,
        mode: String,
    ): (() -> R)? = when {
        // The mode-aware callback wins when both are given. Nothing runs until the returned
        // function is called.
        withMode != null -> { { withMode(bytes, name, mode) } }
        // The plain callback never receives the mode.
        plain != null -> { { plain(bytes, name) } }
        else -> null
    }
}
