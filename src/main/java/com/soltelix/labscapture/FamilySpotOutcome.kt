package com.soltelix.labscapture

import org.json.JSONObject

/** What one submission of tagged faces came to. */
sealed interface FamilySpotOutcome {

    /** The faces the server reports as stored. */
    data class Confirmed(val faces: List<ConfirmedFace>) : FamilySpotOutcome

    /** Nothing was stored. [error] is the code to decide on and to show, mapped by [humanMessage]. */
    data class Refused(
        val error: String,
        val faceKey: String? = null,
        val detectionId: String? = null,
        val otherFaceKey: String? = null,
        val personId: String? = null
    ) : FamilySpotOutcome

    /**
     * confirms and missing accept a null outcome, and a Refused outcome also confirms nothing. For
     * example, missing(null, [a, b]) returns [a, b].
     */
    companion object {

        /** Codes treated as retryable even when the server does not flag them so. */
        private val ALWAYS_RETRYABLE_CODES: Set<String> =
            setOf("faces_not_ready", "retry_later")

        /**
         * Reads an HTTP error body into the fields decisions are made on. Never throws.
         *
         * `retryable` comes from the server's own field, or from [ALWAYS_RETRYABLE_CODES].
         * A body that is not JSON is reported as a retryable "undecodable" refusal.
         */
        fun parseRefusal(body: String): Refusal {
            // JSONObject(String) throws on text that is not a JSON object, including a bare JSON
            // array. runCatching turns any such throw into null, so the parser hands back a
            // retryable "undecodable" refusal instead of failing.
            val root = runCatching { JSONObject(body) }.getOrNull()
                ?: return Refusal(error = "undecodable", retryable = true,
                    faceKey = null, detectionId = null, otherFaceKey = null, personId = null)
            // An error that is missing, null or empty becomes "unknown". That code gets the
            // generic sentence from humanMessage, and is retryable only if the server flags it.
            val error = root.optNonEmptyString("error") ?: "unknown"
            // A missing or non-boolean "retryable" reads as false, so the code list is then the
            // only thing that can make the refusal retryable.
            return Refusal(
                error = error,
                retryable = root.optBoolean("retryable", false) ||
                        error in ALWAYS_RETRYABLE_CODES,
                faceKey = root.optNonEmptyString("face_key"),
                detectionId = root.optNonEmptyString("detection_id"),
                otherFaceKey = root.optNonEmptyString("other_face_key"),
                personId = root.optNonEmptyString("person_id")
            )
        }

        /**
         * Yields a non-empty string or null, never "" or "null", so callers can test the optional
         * fields with a null check alone.
         */
        private fun JSONObject.optNonEmptyString(key: String): String? {
            // Checking isNull first matters: org.json's optString renders a JSON null as the text
            // "null", which would otherwise pass the non-empty test as if it were a real key.
            if (!has(key) || isNull(key)) return null
            // optString also turns non-string values into text, so a number 42 comes back as "42".
            // An empty string is dropped, so "" and an absent key both read as null.
            return optString(key).takeIf { it.isNotEmpty() }
        }

        /** Whether this face_key came back as a confirmed spot for someone. */
        fun confirms(outcome: FamilySpotOutcome?, faceKey: String): Boolean =
            outcome is Confirmed && outcome.faces.any { it.faceKey == faceKey }

        /**
         * The requested faces this outcome did NOT confirm.
         *
         * @param requestedFaceKeys the face keys to check against the outcome.
         */
        fun missing(outcome: FamilySpotOutcome?, requestedFaceKeys: List<String>): List<String> =
            requestedFaceKeys.filterNot { confirms(outcome, it) }

        /**
         * Which faces a refusal says are wrong: the faces it names, or, when it names
         * none, all requested faces.
         */
        fun refusedFaceKeys(outcome: Refused, requestedFaceKeys: List<String>): Set<String> {
            // Only the two face-key fields count here. A refusal that names just a detection_id
            // falls back to every requested face. If both fields hold the same key, the set has
            // one entry.
            val named = setOfNotNull(outcome.faceKey, outcome.otherFaceKey)
            // Example: requested [a, b, c] and a refusal naming b gives {b}, while one naming
            // nothing gives {a, b, c}. Named keys are returned even when they were not among the
            // requested ones.
            return if (named.isEmpty()) requestedFaceKeys.toSet() else named
        }

        /**
         * The refusal's face_key if it has one; otherwise its detection_id mapped to the
         * face_key of the matching request face, or null when none matches.
         */
        fun resolveRefusedFaceKey(
            faceKey: String?,
            detectionId: String?,
            requestFaces: List<FamilyFace>
        ): String? =
            faceKey ?: detectionId?.let { id ->
                requestFaces.firstOrNull { it.detectionId == id }?.faceKey
            }

        /**
         * The message each refusal is shown as. Codes without their own sentence get a
         * generic one.
         */
        fun humanMessage(error: String): String = when (error) {
            "this_face_is_already_spotted" -> tr(
                "Somebody else already holds that face.",
                "Otra persona ya tiene ese rostro.",
                "Une autre personne a déjà ce visage.",
                "Outra pessoa já tem esse rosto.",
                "Dieses Gesicht ist bereits einer anderen Person zugeordnet.")
            "same_person_twice" -> tr(
                "That would give one person two faces on this photo.",
                "Eso le daría a una persona dos rostros en esta foto.",
                "Cela donnerait deux visages à une même personne sur cette photo.",
                "Isso daria dois rostos a uma mesma pessoa nesta foto.",
                "Damit hätte eine Person zwei Gesichter auf diesem Foto.")
            "not_in_family" -> tr(
                "That person is not part of this family.",
                "Esa persona no forma parte de esta familia.",
                "Cette personne ne fait pas partie de cette famille.",
                "Essa pessoa não faz parte desta família.",
                "Diese Person gehört nicht zu dieser Familie.")
            "family_full" -> tr(
                "This family already has as many people as it can hold.",
                "Esta familia ya tiene todas las personas que puede tener.",
                "Cette famille compte déjà le nombre maximal de personnes.",
                "Esta família já tem o máximo de pessoas que pode ter.",
                "Diese Familie hat bereits so viele Personen, wie sie haben kann.")
            "duplicate_face" -> tr(
                "Two of the faces chosen are the same person. Choose again.",
                "Dos de los rostros elegidos son la misma persona. Elija de nuevo.",
                "Deux des visages choisis sont la même personne. Choisissez de nouveau.",
                "Dois dos rostos escolhidos são a mesma pessoa. Escolha de novo.",
                "Zwei der gewählten Gesichter gehören derselben Person. Wählen Sie erneut.")
            "family_mode_off" -> tr(
                "This event is not using family spotting right now.",
                "Este evento no usa la identificación familiar por ahora.",
                "Cet événement n’utilise pas l’identification familiale pour le moment.",
                "Este evento não está usando a identificação familiar no momento.",
                "Dieses Event nutzt die Familienzuordnung gerade nicht.")
            "request_mismatch" -> tr(
                "This request changed before it finished. Try again.",
                "Esta solicitud cambió antes de terminar. Intente de nuevo.",
                "Cette demande a changé avant de se terminer. Réessayez.",
                "Esta solicitação mudou antes de terminar. Tente de novo.",
                "Diese Anfrage hat sich geändert, bevor sie abgeschlossen war. Versuchen Sie es erneut.")
            "malformed" -> tr(
                "Something about that request was not right. Try again.",
                "Algo de esa solicitud no estaba bien. Intente de nuevo.",
                "Un élément de cette demande n’était pas correct. Réessayez.",
                "Algo nessa solicitação não estava certo. Tente de novo.",
                "Etwas an dieser Anfrage stimmte nicht. Versuchen Sie es erneut.")
            "contact_unavailable" -> tr(
                "This family's own contact could not be reached right now.",
                "No se pudo contactar ahora al contacto de esta familia.",
                "Le contact de cette famille n’a pas pu être joint pour le moment.",
                "Não foi possível entrar em contato com o contato desta família agora.",
                "Der Kontakt dieser Familie war gerade nicht erreichbar.")
            "face_not_on_photo" -> tr(
                "That face is not on this photo. Try again.",
                "Ese rostro no está en esta foto. Intente de nuevo.",
                "Ce visage n’est pas sur cette photo. Réessayez.",
                "Esse rosto não está nesta foto. Tente de novo.",
                "Dieses Gesicht ist auf diesem Foto nicht zu sehen. Versuchen Sie es erneut.")
            "spot_changed" -> tr(
                "That spot changed before this went through. Try again.",
                "Esa identificación cambió antes de completarse. Intente de nuevo.",
                "Cette identification a changé avant d’être enregistrée. Réessayez.",
                "Essa identificação mudou antes de ser concluída. Tente de novo.",
                "Diese Zuordnung hat sich geändert, bevor sie abgeschlossen war. Versuchen Sie es erneut.")
            // Any other code still gets a readable message.
            else -> tr(
                "That family spot could not be completed. Try again.",
                "No se pudo completar esa identificación familiar. Intente de nuevo.",
                "Cette identification familiale n’a pas pu être terminée. Réessayez.",
                "Não foi possível concluir essa identificação familiar. Tente de novo.",
                "Diese Familienzuordnung konnte nicht abgeschlossen werden. Versuchen Sie es erneut.")
        }

        /**
         * Only the error code picks the message. The face and person fields never change the
         * wording.
         */
        fun humanMessage(refused: Refused): String = humanMessage(refused.error)

        /**
         * The server's words about one refusal, before any meaning is attached.
         * [faceKey], [detectionId], [otherFaceKey] and [personId] are set when the body
         * names them; a [detectionId] can be mapped to a face_key with
         * [resolveRefusedFaceKey].
         */
        data class Refusal(
            val error: String,
            val retryable: Boolean,
            val faceKey: String?,
            val detectionId: String?,
            val otherFaceKey: String?,
            val personId: String?
        )
    }
}
