/*
 * Models the outcomes of answering a suggestion as a sealed hierarchy. Confirmed and Dismissed
 * carry the updated faces data, with Confirmed also carrying the spot id. The bare objects are
 * outcomes with no data attached. Callers pass an outcome to words, which turns it into the line
 * to show.
 */
package com.soltelix.labscapture

/**
 * What answering a suggestion came back with. [words] gives the line to show
 * for the outcomes that need one, and null for the ones that do not.
 */
sealed class SuggestionAnswer {
    /**
     * A successful confirm. It brings back both the chosen spot and the faces data, so the caller
     * can update from the result alone.
     */
    data class Confirmed(val spotId: String, val faces: PhotoFacesDto) : SuggestionAnswer()
    data class Dismissed(val faces: PhotoFacesDto) : SuggestionAnswer()

    /** The suggestion was already answered; nothing to show. */
    object AlreadyAnswered : SuggestionAnswer()

    /**
     * Each of these four failure objects maps to exactly one text constant in words.
     */
    object Refused : SuggestionAnswer()
    object AdminOnly : SuggestionAnswer()
    object NeedsConnection : SuggestionAnswer()
    object CouldNotConfirm : SuggestionAnswer()

    companion object {
        /**
         * The when has no else branch, so it is exhaustive over the sealed class. Adding a new
         * outcome will fail to compile here until it is mapped or sent to null.
         */
        fun words(result: SuggestionAnswer): String? = when (result) {
            is Confirmed, is Dismissed, is AlreadyAnswered -> null
            Refused -> REFUSED_WORDS
            AdminOnly -> ADMIN_ONLY_WORDS
            NeedsConnection -> NEEDS_CONNECTION
            CouldNotConfirm -> COULD_NOT_CONFIRM
        }

        /**
         * A custom getter, so tr runs on every read and the text is never cached in a field.
         */
        val REFUSED_WORDS: String get() = tr(
            "That did not go through. The guest may not have agreed yet. Type their number instead.",
            "No se pudo completar. Es posible que el invitado aún no haya aceptado. Escriba su número en su lugar.",
            "Cela n’a pas abouti. L’invité n’a peut-être pas encore accepté. Saisissez plutôt son numéro.",
            "Não deu certo. O convidado pode ainda não ter aceitado. Digite o número dele.",
            "Das hat nicht geklappt. Der Gast hat vielleicht noch nicht zugestimmt. Geben Sie stattdessen die Nummer ein.",
        )

        val ADMIN_ONLY_WORDS: String get() = tr(
            "Only an admin can answer a suggestion.",
            "Solo un administrador puede responder una sugerencia.",
            "Seul un administrateur peut répondre à une suggestion.",
            "Só um administrador pode responder a uma sugestão.",
            "Nur ein Administrator kann eine Anregung beantworten.",
        )

        val NEEDS_CONNECTION: String get() = tr(
            "Needs a connection", "Necesita conexión",
            "Nécessite une connexion",
            "Precisa de conexão", "Verbindung erforderlich",
        )

        val COULD_NOT_CONFIRM: String get() = tr(
            "Could not reach the server. Try again.",
            "No se pudo comunicar con el servidor. Intente de nuevo.",
            "Impossible de joindre le serveur. Réessayez.",
            "Não foi possível conectar ao servidor. Tente de novo.",
            "Der Server ist nicht erreichbar. Versuchen Sie es erneut.",
        )
    }
}
