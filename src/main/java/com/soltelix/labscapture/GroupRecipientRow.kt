package com.soltelix.labscapture

/** Destinatario de un grupo, con su destino, cuenta y estado. */
data class GroupRecipientRow(
    val id: String,
    val groupId: String,
    val eventId: String,
    val destination: String,
    val createdAtMillis: Long,
    val account: String,
    val workspaceId: String?,
    val state: State = State.WAITING,
    val serverId: String? = null,
    val text: String? = null,
    val seenAtMillis: Long? = null,
    /** Momento en que la fila quedó resuelta, en epoch millis; null si no consta. */
    val settledAtMillis: Long? = null,
) {
    /**
     * WAITING is the default state and never counts as settled.
     */
    enum class State { WAITING, ADDED, REFUSED }

    /** ADDED siempre está resuelta; REFUSED solo cuando ya tiene seenAtMillis. */
    val isSettled: Boolean
        get() = when (state) {
            State.ADDED -> true
            // A refusal counts as settled only once seenAtMillis is recorded; until then it stays
            // open.
            State.REFUSED -> seenAtMillis != null
            State.WAITING -> false
        }
}
