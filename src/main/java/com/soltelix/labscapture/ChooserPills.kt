package com.soltelix.labscapture

/**
 * The mono pills the account chooser draws beside a card -- one pill or
 * none.
 */
object ChooserPills {
    enum class Pill {
        DEFAULT,
        GUEST;

        val word: String
            get() = when (this) {
                DEFAULT -> tr("DEFAULT", "PREDETERMINADA", "PAR DÉFAUT", "PADRÃO", "STANDARD")
                GUEST -> tr("GUEST", "INVITADA", "INVITÉ", "CONVIDADO", "GAST")
            }
    }

    /**
     * Which pill (if any) an account card carries: a card that is not yours
     * carries GUEST, the account the chooser preselects carries DEFAULT,
     * any other carries none.
     */
    fun pill(choice: AccountChoice, accounts: List<AccountChoice>): Pill? = when {
        // Checked first, so a card that is not yours shows GUEST even when it is the preselected
        // account.
        !choice.yours -> Pill.GUEST
        SignInChooser.preselected(accounts) == choice.tenantId -> Pill.DEFAULT
        else -> null
    }
}
