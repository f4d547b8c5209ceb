package com.soltelix.labscapture

import org.json.JSONObject

// The server's answer about the signed-in account. Blank or missing
// fields become null; nothing is inferred locally.
data class MeReply(
    val email: String?,
    val tenantId: String?,
    val accountName: String?,
    val role: String?,
    // Optional label; null until the server sends one.
    val label: String? = null,
) {
    companion object {
        internal fun parse(body: String): MeReply {
            // A body that is not a JSON object throws JSONException here, and nothing catches it.
            val json = JSONObject(body)
            fun field(key: String): String? =
                if (json.has(key) && !json.isNull(key)) {
                    // Values are trimmed, so a whitespace-only value reads as null, the same as a
                    // missing value or JSON null.
                    json.optString(key).trim().takeIf { it.isNotEmpty() }
                } else {
                    null
                }
            return MeReply(
                email = field("email"),
                tenantId = field("tenant_id"),
                accountName = field("account_name"),
                role = field("role"),
                label = field("label"),
            )
        }
    }
}
