package com.soltelix.labscapture

/**
 * The label a spot chip shows for one involved person, derived from the current outcome
 * for that person's operation. A chip with no outcome yet is still being sent, so a
 * missing outcome maps to [SENDING].
 */
enum class SpotChipState {
    /** No outcome known yet. */
    SENDING,

    /** First-time confirmation. */
    SPOTTED,

    /** Confirmation for a guardian that was already set. */
    ALREADY_SPOTTED,

    /** Refusal. */
    NOT_SPOTTED;

    /** The word only, what the chip label reads. */
    val words: String
        get() = when (this) {
            // tr takes the label in English, Spanish, French, Portuguese and German, in that
            // order.
            SENDING -> tr("Sending", "Enviando", "Envoi", "Enviando", "Senden")
            SPOTTED -> tr("Spotted", "Identificado", "Identifié", "Identificado", "Zugeordnet")
            ALREADY_SPOTTED -> tr(
                "Already spotted", "Ya identificado", "Déjà identifié", "Já identificado",
                "Bereits zugeordnet",
            )
            NOT_SPOTTED -> tr(
                "Not spotted", "No identificado", "Non identifié", "Não identificado",
                "Nicht zugeordnet",
            )
        }

    companion object {
        /**
         * Maps [opId]'s outcome to its chip state. A null id or a missing outcome reads as
         * [SENDING]; [SpotOutcome.Confirmed] splits on first-time versus returning.
         */
        fun of(opId: String?, outcomes: Map<String, SpotOutcome>): SpotChipState =
            when (val o = opId?.let { outcomes[it] }) {
                is SpotOutcome.Confirmed ->
                    if (o.alreadySpotted) ALREADY_SPOTTED else SPOTTED
                is SpotOutcome.Refused -> NOT_SPOTTED
                // Covers both a null opId and an id with no entry in outcomes yet.
                null -> SENDING
            }
    }
}
