package com.soltelix.labscapture

/** The group facts the End screen needs. Its toString names the group but redacts the signup
 *  token, which must never reach a log. */
data class GroupEndInfo(
    val id: String,
    val name: String,
    val photoCount: Int,
    val token: String = "",
    val code: String? = null,
    val seqNo: Int = 0,
    val eventId: String = "",
) {
    /**
     * Overridden so the data-class default never prints the token.
     */
    override fun toString(): String =
        "GroupEndInfo(id=$id, name=$name, photoCount=$photoCount, code=$code, seqNo=$seqNo, " +
            "eventId=$eventId, token=<redacted>)"

    /**
     * of() is the only place here that maps a GroupRecord to the End screen's facts.
     */
    companion object {
        /**
         * Everything the detail route needs about the group being closed. The name is
         * GroupNames.groupName(code, seqNo); the token is withheld when the group is mirrored.
         */
        fun of(closed: GroupRecord, photoCountAtEnd: Int): GroupEndInfo = GroupEndInfo(
            id = closed.id,
            name = GroupNames.groupName(closed.code, closed.seqNo),
            photoCount = photoCountAtEnd,
            token = if (closed.mirrored == true) "" else closed.token,
            code = closed.code,
            seqNo = closed.seqNo,
            eventId = closed.eventId,
        )
    }
}
