package com.soltelix.labscapture

/**
 * The three inputs that, together, mean one thing: an admin removed THIS phone
 * from the workspace.
 *
 * No single signal is trusted on its own: the reason must be [REASON] and the
 * echoed `refusedKey` must also equal the key this screen is working with.
 * Pure string logic, no Android components.
 */
object DeviceRemoval {
    /** `error.reason` the server attaches to a rejected key. */
    const val REASON = "invalid_api_key"

    /** The sentence behind [REASON]. Names the account and says what happens
     *  next, localized through [tr]. An empty name falls back to a generic
     *  reference. */
    fun notice(accountName: String?): String {
        val name = accountName?.trim().orEmpty()
        val where = name.ifEmpty { tr("your account", "su cuenta", "votre compte", "sua conta", "") }
        return tr(
            "This phone was removed from $where by an admin. Sign in again to keep using it.",
            "Un administrador quitó este teléfono de $where. Inicie sesión de nuevo para seguir usándolo.",
            "Un administrateur a retiré ce téléphone de $where. Connectez-vous de nouveau pour continuer à l’utiliser.",
            "Um administrador removeu este celular de $where. Entre de novo para continuar usando.",
            "Ein Administrator hat dieses Telefon aus $where entfernt. Melden Sie sich erneut an, um es weiter zu verwenden.",
        )
    }

    /** True only when the refusal is unambiguously about the key this screen
     *  is holding. [refusedKey] is whatever the 401 body echoed back; both
     *  sides are trimmed before comparing. */
    fun isRemoval(
        reason: String?,
        refusedKey: String?,
        workingKey: String,
    ): Boolean {
        val refused = refusedKey?.trim().orEmpty()
        return reason == REASON && refused.isNotEmpty() && refused == workingKey.trim()
    }
}
