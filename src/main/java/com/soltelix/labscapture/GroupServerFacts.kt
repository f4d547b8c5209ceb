package com.soltelix.labscapture

/**
 * Los datos de grupo del servidor para un evento: base del QR, prefijo de
 * codigos y las filas de la lista.
 */
data class GroupServerFacts(
    val qrBase: String?,
    val codePrefix: String?,
    val rows: List<GroupListRow>,
) {
    fun row(groupId: String): GroupListRow? = rows.firstOrNull { GroupQueueRules.sameId(it.id, groupId) }
}
