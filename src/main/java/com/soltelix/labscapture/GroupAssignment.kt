package com.soltelix.labscapture

/** The group a shot was filed under: its id, stable [token], [seq] and opening time. */
data class GroupAssignment(val groupId: String, val token: String, val seq: Int, val openedAt: String)
