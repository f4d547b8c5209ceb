/*
 * Builds the sign-out confirmation by naming the account and passing five translated versions of
 * the message to tr.
 */
package com.soltelix.labscapture

// The confirmation text shown before signing an account out of this phone.
object SignOutCopy {
    /**
     * The email appears unchanged; only the account name is trimmed.
     */
    fun message(email: String, account: String?): String {
        val who = if (account.isNullOrBlank()) email else "$email (${account.trim()})"
        // Every translation embeds the same who string, so each language names the account
        // identically.
        return tr(
            "$who will be signed out of this phone. Photos still waiting to send stay on the phone. " +
                "To use a different account, sign out and sign in again.",
            "Se cerrará la sesión de $who en este teléfono. Las fotos que aún esperan envío se " +
                "quedan en el teléfono. Para usar otra cuenta, cierre sesión y vuelva a iniciarla.",
            "$who sera déconnecté de ce téléphone. Les photos qui attendent encore d’être envoyées " +
                "restent sur le téléphone. Pour utiliser un autre compte, déconnectez-vous puis " +
                "reconnectez-vous.",
            "$who será desconectado deste celular. As fotos que ainda aguardam envio ficam no " +
                "celular. Para usar outra conta, saia e entre novamente.",
            "$who wird auf diesem Handy abgemeldet. Fotos, die noch auf das Senden warten, bleiben " +
                "auf dem Handy. Um ein anderes Konto zu verwenden, melden Sie sich ab und wieder an.",
        )
    }
}
