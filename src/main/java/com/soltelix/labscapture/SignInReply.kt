package com.soltelix.labscapture

import org.json.JSONObject

/**
 * What a sign-in POST comes back with: either a token for one account, or a list
 * of accounts the phone is enrolled in, for the user to pick from.
 */
sealed interface SignInReply {
    data class Token(
        val token: String,
        val tenantId: String?,
        val accountName: String?,
        /**
         * Whether this sign-in bound this phone's device key to the tenant, or null
         * when the reply did not carry a boolean for it.
         */
        val keyBound: Boolean? = null,
    ) : SignInReply

    data class Choose(val accounts: List<AccountChoice>, val keyTenantId: String?) : SignInReply

    companion object {
        /** The reply field that says whether the device key was bound. */
        const val KEY_BOUND_FIELD = "device_key_bound"

        /**
         * Reads either answer. An `accounts` list becomes [Choose]; otherwise a
         * non-empty `token` becomes [Token].
         */
        internal fun parse(body: String): SignInReply {
            // A malformed body makes JSONObject throw a JSONException, which is not turned into an
            // ApiError here.
            val json = JSONObject(body)
            val accounts = json.optJSONArray("accounts")
            // Any `accounts` array wins over a `token` in the same reply. An empty array still
            // gives a Choose, with no choices.
            if (accounts != null) {
                val choices = (0 until accounts.length()).mapNotNull { i ->
                    val a = accounts.optJSONObject(i) ?: return@mapNotNull null
                    // An entry without a tenant id is skipped.
                    val tenantId = a.optString("tenant_id").trim()
                    // Tenant ids are trimmed first, so an id of only spaces is dropped too.
                    if (tenantId.isEmpty()) return@mapNotNull null
                    AccountChoice(
                        tenantId = tenantId,
                        name = a.optString("name").ifBlank {
                            tr(
                                "Unnamed account", "Cuenta sin nombre",
                                "Compte sans nom", "Conta sem nome", "Unbenanntes Konto",
                            )
                        },
                        yours = a.optBoolean("yours", false),
                    )
                }
                // A key_tenant_id of only spaces becomes null, the same as an absent one.
                return Choose(
                    accounts = choices,
                    keyTenantId = json.optStringOrNull("key_tenant_id")?.trim()?.ifEmpty { null },
                )
            }
            val token = json.optString("token")
            // The token is used as sent, without trimming.
            if (token.isEmpty()) {
                // Neither a token nor an account list.
                throw ApiError.Http(200, "no token")
            }
            return Token(
                token = token,
                tenantId = json.optStringOrNull("tenant_id")?.trim()?.ifEmpty { null },
                accountName = json.optStringOrNull("account_name")?.trim()?.ifEmpty { null },
                keyBound = json.opt(KEY_BOUND_FIELD) as? Boolean,
            )
        }
    }
}
