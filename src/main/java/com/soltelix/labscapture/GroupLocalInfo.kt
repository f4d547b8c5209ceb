package com.soltelix.labscapture

/**
 * Purely-local facts about a group, for display.
 */
data class GroupLocalInfo(
    val id: String,
    /** The group code; null when none. */
    val code: String? = null,
    val seqNo: Int,
    val openConfirmed: Boolean,
    val isOpen: Boolean,
    /** Wall-clock millis of the earliest window open; [Long.MIN_VALUE] when never opened. */
    val startedAtMillis: Long,
    val photoCount: Int,
    /** Cover for the queue row's thumbnail. */
    val coverLocalId: String? = null,
    val mirrored: Boolean = false,
) {
    /**
     * Recomputed from code and seqNo on each read.
     */
    val name: String get() = GroupNames.groupName(code, seqNo)

    companion object {
        // Windows [5000, 2000] give startedAtMillis 2000, and no windows give Long.MIN_VALUE. A
        // null `mirrored` counts as false.
        fun of(r: GroupRecord, rows: List<GroupRollRow>): GroupLocalInfo {
            // Matching goes through `sameId`, not `==`. photoCount and the cover come only from
            // these rows.
            val mine = rows.filter { GroupQueueRules.sameId(it.groupId, r.id) }
            return GroupLocalInfo(
                id = r.id,
                code = r.code,
                seqNo = r.seqNo,
                openConfirmed = r.openConfirmed,
                isOpen = r.isOpen,
                startedAtMillis = r.windows.minOfOrNull { it.openedAtMillis } ?: Long.MIN_VALUE,
                photoCount = mine.size,
                coverLocalId = GroupEndModel.coverId(mine),
                mirrored = r.mirrored == true,
            )
        }
    }
}
