package com.soltelix.labscapture

// One entry offered by the account picker.
// `tenantId` identifies the account; `name` is the human label; `yours` flags the caller's own account.
data class AccountChoice(val tenantId: String, val name: String, val yours: Boolean)
