package com.soltelix.labscapture

/**
 * One remembered account on the log-in screen. The list is keyed by [email] (compared
 * case-insensitively) and ordered most-recently-used first.
 */
data class RememberedLogin(
    val email: String,
    val workspaceName: String,
    val lastUsedAt: Long,
)
