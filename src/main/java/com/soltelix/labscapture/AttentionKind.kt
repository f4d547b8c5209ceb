package com.soltelix.labscapture

/** What kind of problem raised an attention row. */
enum class AttentionKind {
    /**
     * These names are written into stored JSON. Renaming one makes existing rows of that kind
     * unreadable.
     */
    SPOT_REFUSED,

    PHOTO_UNREADABLE,

    PHOTO_REFUSED,
}
