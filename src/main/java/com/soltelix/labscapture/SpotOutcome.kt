/*
 * Models the server's answer to a spot attempt as a sealed type, so callers branch on either a
 * confirmed spot or a refusal. A refusal carries only the raw server code; its user-facing text is
 * derived on demand by the companion's refusalMessage, which matches the code against the known
 * constants. Every message is built by passing `tr` five variants in the same order: English,
 * Spanish, French, Portuguese, German. The companion also pulls `existing_spot_id` out of a raw
 * response body, for callers that need it.
 */
package com.soltelix.labscapture

import org.json.JSONObject

/**
 * How a spot attempt came back from the server: [Confirmed] or [Refused].
 */
sealed class SpotOutcome {
    /**
     * The defaults describe a plain new spot: not already spotted and not moved from another spot.
     */
    data class Confirmed(
        val spotId: String,
        val alreadySpotted: Boolean = false,
        // The spot this one replaced when it was a move of an existing one.
        val movedFromSpotId: String? = null,
    ) : SpotOutcome()

    /**
     * `existingSpotId` stays null unless the caller supplies one, for example from
     * existingSpotId(body).
     */
    data class Refused(val code: String, val existingSpotId: String? = null) : SpotOutcome() {
        /**
         * This is a getter, so the text is rebuilt on every read rather than stored with the
         * object.
         */
        val message: String get() = refusalMessage(code)
    }

    /**
     * These codes must equal the server's strings exactly. A code that differs even by letter case
     * falls through to the generic message.
     */
    companion object {
        // Refusal codes the server can send back for a spot.
        const val NOT_SAVED = "not_saved"
        const val SPOT_CHANGED = "spot_changed"
        const val FACE_TAKEN = "this_face_is_already_spotted"
        const val PHOTO_TAKEN = "already_spotted_in_this_photo"
        const val PHOTO_LOST = "photo_lost"

        /** The message shown for a refusal [code]; unknown codes are named in the text. */
        fun refusalMessage(code: String): String =
            when (code) {
                // Each branch keeps the five-language order. An unknown code reaches the final
                // fallback, which embeds the raw code, so "rate_limited" becomes "Not spotted: the
                // server refused it (rate_limited)." in English.
                NOT_SAVED -> tr(
                    "Not spotted: the phone is full, so this was not saved. Free some space and spot it again.",
                    "No identificado: el teléfono está lleno, así que no se guardó. Libere espacio e identifíquelo de nuevo.",
                    "Non identifié : le téléphone est plein, alors rien n’a été enregistré. Libérez de l’espace et identifiez de nouveau.",
                    "Não identificado: o celular está cheio, então não foi salvo. Libere espaço e identifique de novo.",
                    "Nicht zugeordnet: Das Handy ist voll, deshalb wurde nichts gespeichert. Schaffen Sie Platz und ordnen Sie erneut zu.",
                )
                // This case applies to a move, where the face's spot changed on the server after
                // the request was sent.
                SPOT_CHANGED -> tr(
                    "Not moved: that face's spot changed before this reached the server. Tap it again to check who has it.",
                    "No se movió: la identificación de ese rostro cambió antes de llegar al servidor. Tóquelo de nuevo para ver quién la tiene.",
                    "Non déplacé : l’identification de ce visage a changé avant d’arriver au serveur. Touchez-le de nouveau pour voir qui l’a.",
                    "Não movido: a identificação desse rosto mudou antes de chegar ao servidor. Toque nele de novo para ver quem a tem.",
                    "Nicht verschoben: Die Zuordnung dieses Gesichts hat sich geändert, bevor sie den Server erreichte. Tippen Sie erneut darauf, um zu sehen, wer es hat.",
                )
                // The message points the user to tapping again, which leads to the move flow
                // rather than a new spot.
                FACE_TAKEN -> tr(
                    "Not spotted: that face is already spotted to another guest. Tap it again to move it.",
                    "No identificado: ese rostro ya está identificado con otro invitado. Tóquelo de nuevo para moverlo.",
                    "Non identifié : ce visage est déjà identifié à un autre invité. Touchez-le de nouveau pour le déplacer.",
                    "Não identificado: esse rosto já está identificado com outro convidado. Toque nele de novo para movê-lo.",
                    "Nicht zugeordnet: Dieses Gesicht ist bereits einem anderen Gast zugeordnet. Tippen Sie erneut darauf, um es zu verschieben.",
                )
                // The wording is hedged ("may already be") because the code alone does not say
                // which face holds the guest.
                PHOTO_TAKEN -> tr(
                    "Not spotted: this guest may already be spotted in this photo. Check the photo again.",
                    "No identificado: puede que este invitado ya esté identificado en esta foto. Revise la foto de nuevo.",
                    "Non identifié : cet invité est peut-être déjà identifié dans cette photo. Vérifiez la photo de nouveau.",
                    "Não identificado: este convidado pode já estar identificado nesta foto. Confira a foto de novo.",
                    "Nicht zugeordnet: Dieser Gast ist vielleicht schon auf diesem Foto zugeordnet. Prüfen Sie das Foto erneut.",
                )
                PHOTO_LOST -> tr(
                    "Not spotted: the photo never reached the server.",
                    "No identificado: la foto nunca llegó al servidor.",
                    "Non identifié : la photo n’a jamais atteint le serveur.",
                    "Não identificado: a foto nunca chegou ao servidor.",
                    "Nicht zugeordnet: Das Foto hat den Server nie erreicht.",
                )
                else -> tr(
                    "Not spotted: the server refused it ($code).",
                    "No identificado: el servidor lo rechazó ($code).",
                    "Non identifié : le serveur l’a refusé ($code).",
                    "Não identificado: o servidor recusou ($code).",
                    "Nicht zugeordnet: Der Server hat es abgelehnt ($code).",
                )
            }

        /** The message shown when the face is already spotted to [destination]. */
        fun alreadySpottedMessage(destination: String): String =
            tr(
                "Already spotted to ${MoveSpotWords.mask(destination)}.",
                "Ya identificado con ${MoveSpotWords.mask(destination)}.",
                "Déjà identifié à ${MoveSpotWords.mask(destination)}.",
                "Já identificado com ${MoveSpotWords.mask(destination)}.",
                "Bereits ${MoveSpotWords.mask(destination)} zugeordnet.",
            )

        /**
         * The top-level `existing_spot_id` of a response body; null when it is
         * missing, empty, "null", or the body is not JSON.
         */
        fun existingSpotId(body: String): String? =
            runCatching {
                // JSONObject throws on a body that is not a JSON object, for example an HTML error
                // page or an empty string. runCatching turns that throw into null.
                val root = org.json.JSONObject(body)
                // optString returns an empty string for a missing key, and the takeIf after it
                // then yields null. Only the top level is read, so `{"existing_spot_id":"s42"}`
                // gives "s42", while `{}` or a nested key gives null.
                root.optString("existing_spot_id")
            }.getOrNull()?.takeIf { it.isNotEmpty() && it != "null" }
    }
}
