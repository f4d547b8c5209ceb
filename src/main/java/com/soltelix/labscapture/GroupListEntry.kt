package com.soltelix.labscapture

/**
 * One row on the phone's own Groups screen.
 *
 * This is everything the row needs to show, captured at build time: the name, the count, the status in
 * words, whether uploads for it are still working, and the cover to show.
 */
data class GroupListEntry(
    val id: String,
    val kind: Kind,
    val name: String,
    val photoCount: Int,
    val status: String,
    val uploadingNote: String?,
    /** A remote photo id, once the server knows about this group. */
    val coverServerId: String?,
    /** A local id for the cover photo on this phone. */
    val coverLocalId: String?,
    val sortDateMillis: Long,
    val seqNo: Int,
    /** This phone has the group in its own records. */
    val onThisPhone: Boolean,
    val mirrored: Boolean
) {
    /** `G02 · 48 photos`, in one line. */
    val title: String get() = "${name} · ${GroupNames.countText(photoCount)}"

    /** The row read aloud, so a screen reader gets the whole story in one breath. */
    val spoken: String
        get() = buildList {
            add(name)
            add(GroupNames.countText(photoCount))
            add(status)
            // Left out when null, so the spoken row never carries an empty segment or a trailing
            // comma.
            uploadingNote?.let { add(it) }
        }.joinToString(", ")

    /**
     * Only the single ungrouped row uses UNGROUPED; every local or server group is GROUP.
     */
    enum class Kind { UNGROUPED, GROUP }
}
