package com.soltelix.labscapture

/**
 * Helpers for automatic device enrolment: recognising a revoked key,
 * deciding which enrolment outcomes are worth showing, and the sentence
 * for a phone without a device key.
 */
object AutoEnrol {

    /** The server's refusal that means the API key itself is invalid. */
    fun isRevokedKey(error: Throwable): Boolean =
        error is ApiError.Http && error.code == 401 && error.serverMessage == "invalid_api_key"

    /**
     * Whether an enrolment outcome is worth showing.
     *
     * Successful outcomes ([EnrollOutcome.Enrolled], [EnrollOutcome.AlreadyHeld],
     * [EnrollOutcome.Superseded]) are the quiet path and give `null`;
     * anything else is returned as the notice to show.
     */
    fun notice(outcome: EnrollOutcome): EnrollOutcome? = when (outcome) {
        is EnrollOutcome.Enrolled,
        EnrollOutcome.AlreadyHeld,
        EnrollOutcome.Superseded,
        -> null
        else -> outcome
    }

    /**
     * The sentence for a phone without a device key: the notice's own
     * message when it has one, otherwise a generic prompt to retry.
     */
    fun noKeySentence(notice: EnrollOutcome?): String =
        notice?.message ?: tr(
            "This phone does not have a device key for this account yet. Tap Retry to get one.",
            "Este teléfono aún no tiene una clave de dispositivo para esta cuenta. Toque Reintentar para obtener una.",
            "Ce téléphone n’a pas encore de clé d’appareil pour ce compte. Touchez Réessayer pour en obtenir une.",
            "Este celular ainda não tem uma chave de dispositivo para esta conta. Toque em Tentar de novo para obter uma.",
            "Dieses Telefon hat noch keinen Geräteschlüssel für dieses Konto. Tippen Sie auf Erneut versuchen, um einen zu erhalten.",
        )
}
