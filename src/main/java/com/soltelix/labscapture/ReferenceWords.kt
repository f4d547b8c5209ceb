/*
 * Builds the user-facing wording for the delete-confirmation preflight and for the outcome of
 * promoting a photo to a guest's reference face. On the delete path, the rows from
 * ReferenceService.impact go through deleteLines, which gives one line per row or a generic line,
 * and deleteMessage then appends the recovery promise. On the promotion path, offersUseAsReference
 * decides whether the action appears at all, and refusalWords turns each PromoteRefusal into a
 * sentence that names the guest through guestName. No state is kept, and every entry passes its
 * five translations in the same order.
 */
package com.soltelix.labscapture

/** Localised wording for the use-as-reference promotion and the delete
 *  confirmation of reference photos. */
object ReferenceWords {
    /**
     * Used by deleteLines only when no impact rows are known. As a getter it is rebuilt on each
     * read, so it is never fixed at first access.
     */
    val GENERIC_LINE: String get() = tr(
        "If this photo is how we recognise a guest, we'll use their other photos instead.",
        "Si esta foto es la que usamos para reconocer a un invitado, usaremos sus otras fotos.",
        "Si cette photo sert à reconnaître un invité, nous utiliserons plutôt ses autres photos.",
        "Se esta foto é como reconhecemos um convidado, usaremos as outras fotos dele.",
        "Wenn wir einen Gast anhand dieses Fotos erkennen, verwenden wir stattdessen seine anderen Fotos.")
    /**
     * deleteMessage always appends this as the last paragraph, whatever the impact rows were. That
     * holds even when the row list is empty.
     */
    val RECOVERABLE_LINE: String get() = tr(
        "You can restore the photo from Recently deleted for 30 days. Restoring the photo does not bring back the face we recognise guests by.",
        "Puede restaurar la foto desde Eliminadas recientemente durante 30 días. Restaurar la foto no devuelve el rostro con el que reconocemos a los invitados.",
        "Vous pouvez restaurer la photo depuis Supprimées récemment pendant 30 jours. Restaurer la photo ne ramène pas le visage avec lequel nous reconnaissons les invités.",
        "Você pode restaurar a foto em Excluídos recentemente por 30 dias. Restaurar a foto não traz de volta o rosto com o qual reconhecemos os convidados.",
        "Sie können das Foto 30 Tage lang unter Zuletzt gelöscht wiederherstellen. Das Wiederherstellen des Fotos bringt das Gesicht, an dem wir Gäste erkennen, nicht zurück.")

    val CHECKING: String get() = tr("Checking...", "Verificando...", "Vérification...", "Verificando...", "Wird geprüft...")
    /**
     * The confirmation text after a successful promotion, kept beside the two failure texts that
     * follow.
     */
    val PROMOTED: String get() = tr(
        "This is now the face we look for.",
        "Este es ahora el rostro que buscamos.",
        "C’est maintenant le visage que nous recherchons.",
        "Este é agora o rosto que procuramos.",
        "Das ist jetzt das Gesicht, nach dem wir suchen.")
    /**
     * The wording that matches ReferencePromoteResult.NeedsConnection, which
     * ReferenceService.promote returns as soon as no client is passed.
     */
    val NEEDS_CONNECTION: String get() = tr("Needs a connection", "Necesita conexión",
        "Nécessite une connexion", "Precisa de conexão", "Benötigt eine Verbindung")
    val COULD_NOT_CONFIRM: String get() = tr("Could not confirm. Try again.", "No se pudo confirmar. Intente de nuevo.",
        "Confirmation impossible. Réessayez.", "Não foi possível confirmar. Tente de novo.",
        "Bestätigung nicht möglich. Versuchen Sie es erneut.")

    /** Labels containing "•" are phrased as "the guest at <label>"; others are
     *  shown as they are. */
    fun displayName(label: String): String =
        if (label.contains("•")) tr("the guest at $label", "el invitado de $label",
            "l’invité de $label", "o convidado de $label", "die Person bei $label") else label

    /** One impact line per row, depending on whether this photo is the guest's
     *  only reference. */
    fun lineFor(row: ReferenceImpactRow): String {
        // Example: a label containing "•" becomes "the guest at <label>" in the English wording,
        // while a label without "•" is inserted unchanged.
        val who = displayName(row.label)
        // onlyReference picks between two warnings. When it is true, deleting the photo leaves
        // face matching unable to find the guest. When it is false, matching goes on with the
        // guest's other photos.
        return if (row.onlyReference) tr(
            "This photo is how we recognise $who. If you delete it, face matching will stop finding $who until someone spots them again.",
            "Esta foto es la que usamos para reconocer a $who. Si la elimina, el reconocimiento facial dejará de encontrar a $who hasta que se vuelva a identificar a esa persona.",
            "Cette photo sert à reconnaître $who. Si vous la supprimez, la reconnaissance faciale cessera de trouver $who tant que quelqu’un ne l’aura pas identifié de nouveau.",
            "Esta foto é como reconhecemos $who. Se você a excluir, o reconhecimento facial deixará de encontrar $who até que alguém a identifique de novo.",
            "Anhand dieses Fotos erkennen wir $who. Wenn Sie es löschen, findet die Gesichtserkennung $who nicht mehr, bis jemand die Person erneut zuordnet.")
        else tr(
            "This photo is how we recognise $who. If you delete it, we'll keep looking for them using their other photos.",
            "Esta foto es la que usamos para reconocer a $who. Si la elimina, seguiremos buscando a esa persona con sus otras fotos.",
            "Cette photo sert à reconnaître $who. Si vous la supprimez, nous continuerons à chercher cette personne avec ses autres photos.",
            "Esta foto é como reconhecemos $who. Se você a excluir, continuaremos procurando essa pessoa pelas outras fotos.",
            "Anhand dieses Fotos erkennen wir $who. Wenn Sie es löschen, suchen wir $who weiter anhand der anderen Fotos.")
    }

    /**
     * A null list, which ReferenceService.impact returns without a client or photo id, on timeout
     * or on failure, yields the single GENERIC_LINE. An empty list yields no lines, so
     * deleteMessage then holds only RECOVERABLE_LINE. Otherwise there is one line per row, in row
     * order.
     */
    fun deleteLines(rows: List<ReferenceImpactRow>?): List<String> =
        rows?.map { lineFor(it) } ?: listOf(GENERIC_LINE)

    /** The delete preflight message: impact line(s), then the recovery promise. */
    fun deleteMessage(lines: List<String>): String =
        (lines + RECOVERABLE_LINE).joinToString("\n\n")

    // -- Confirmation refusals --

    /** The "use as reference" action is offered only for biometric spots. */
    fun offersUseAsReference(spot: ServerSpotDto?): Boolean = spot?.biometric == true

    /** The trimmed guest name; "this guest" when the spot carries none. */
    fun guestName(name: String?): String {
        // A null name becomes an empty string through orEmpty. A name made only of spaces trims to
        // empty, so both cases fall through to the fallback below.
        val trimmed = name?.trim().orEmpty()
        // The fallback is lowercase because it is meant to sit mid-sentence. Where it starts a
        // sentence, refusalWords passes it through capitalized.
        return if (trimmed.isEmpty()) tr("this guest", "este invitado", "cet invité",
            "este convidado", "diese Person") else trimmed
    }

    /** Localised line for each promotion refusal reason. */
    fun refusalWords(reason: PromoteRefusal, name: String?): String {
        // The name is resolved once and shared by every branch, although several refusals
        // (NOT_SPOTTED, VENDOR_UNAVAILABLE, FACE_UNUSABLE, ORIGINAL_MISSING,
        // FACE_MATCHING_UNAVAILABLE) never mention it.
        val who = guestName(name)
        // This when is used as an expression with no else branch, so it must cover every
        // PromoteRefusal constant. Adding a constant will not compile until it gets a branch here.
        return when (reason) {
            // Refused because the face is too unlike the guest's other photos. The advice points
            // at those other photos, since they may show someone else.
            PromoteRefusal.DOES_NOT_RESEMBLE -> tr(
                "This face doesn't look enough like $who's other photos, so we didn't change it. If this really is $who, un-spot the other photos that are someone else.",
                "Este rostro no se parece lo suficiente a las otras fotos de $who, así que no lo cambiamos. Si de verdad es $who, quite la identificación de las otras fotos que son de otra persona.",
                "Ce visage ne ressemble pas assez aux autres photos de $who, alors nous ne l’avons pas modifié. Si c’est vraiment $who, retirez l’identification des autres photos qui montrent quelqu’un d’autre.",
                "Este rosto não se parece o suficiente com as outras fotos em que reconhecemos $who, então não o alteramos. Se for mesmo $who, retire a identificação das outras fotos que são de outra pessoa.",
                "Dieses Gesicht passt nicht genug zu den anderen Fotos, auf denen wir $who erkennen, deshalb haben wir nichts geändert. Wenn es wirklich $who ist, heben Sie die Zuordnung der anderen Fotos auf, die jemand anderen zeigen.")
            // Only in this branch does the name open the sentence, so it alone is capitalized. For
            // example, a null name gives "This guest hasn't agreed…" in English.
            PromoteRefusal.NO_BIOMETRIC_CONSENT -> tr(
                "${capitalized(who)} hasn't agreed to face matching, so we can't look for this face.",
                "${capitalized(who)} no aceptó el reconocimiento facial, así que no podemos buscar este rostro.",
                "${capitalized(who)} n’a pas accepté la reconnaissance faciale, alors nous ne pouvons pas rechercher ce visage.",
                "${capitalized(who)} não concordou com o reconhecimento facial, então não podemos procurar este rosto.",
                "${capitalized(who)} hat der Gesichtserkennung nicht zugestimmt, deshalb können wir dieses Gesicht nicht suchen.")
            // The spot no longer matches what the page loaded, so the text asks for a refresh
            // instead of a plain retry.
            PromoteRefusal.NOT_SPOTTED -> tr(
                "This spot has changed since the page loaded. Refresh and try again.",
                "Esta identificación cambió desde que se cargó la página. Actualice e intente de nuevo.",
                "Cette identification a changé depuis le chargement de la page. Actualisez et réessayez.",
                "Esta identificação mudou desde que a página foi carregada. Atualize e tente de novo.",
                "Diese Zuordnung hat sich seit dem Laden der Seite geändert. Aktualisieren Sie und versuchen Sie es erneut.")
            // A temporary failure with nothing changed, so the text invites a retry shortly.
            PromoteRefusal.VENDOR_UNAVAILABLE -> tr(
                "We couldn't finish that just now, so nothing changed. Try again in a moment.",
                "No pudimos terminar eso ahora, así que no cambió nada. Intente de nuevo en un momento.",
                "Nous n’avons pas pu terminer cette opération à l’instant, alors rien n’a changé. Réessayez dans un moment.",
                "Não conseguimos concluir isso agora, então nada mudou. Tente de novo em instantes.",
                "Das konnten wir gerade nicht abschließen, deshalb hat sich nichts geändert. Versuchen Sie es gleich noch einmal.")
            // The face itself cannot be used, so retrying the same photo will not help and the
            // text suggests a sharper one.
            PromoteRefusal.FACE_UNUSABLE -> tr(
                "This face isn't clear enough to look for. Try a sharper photo.",
                "Este rostro no es lo bastante claro para buscarlo. Pruebe con una foto más nítida.",
                "Ce visage n’est pas assez net pour être recherché. Essayez une photo plus nette.",
                "Este rosto não está nítido o bastante para ser procurado. Tente uma foto mais nítida.",
                "Dieses Gesicht ist nicht deutlich genug, um danach zu suchen. Versuchen Sie ein schärferes Foto.")
            // Without the original photo the face cannot be used, and no retry is offered.
            PromoteRefusal.ORIGINAL_MISSING -> tr(
                "We no longer have the original of this photo, so we can't use this face.",
                "Ya no tenemos el original de esta foto, así que no podemos usar este rostro.",
                "Nous n’avons plus l’original de cette photo, alors nous ne pouvons pas utiliser ce visage.",
                "Não temos mais o original desta foto, então não podemos usar este rosto.",
                "Wir haben das Original dieses Fotos nicht mehr, deshalb können wir dieses Gesicht nicht verwenden.")
            // Another change for the same guest is still in progress. The text names the guest and
            // asks for a retry after a minute.
            PromoteRefusal.BUSY -> tr(
                "Another change for $who is still going through, so nothing changed. Try again in a minute.",
                "Otro cambio para $who todavía se está procesando, así que no cambió nada. Intente de nuevo en un minuto.",
                "Une autre modification pour $who est encore en cours, alors rien n’a changé. Réessayez dans une minute.",
                "Outra alteração para $who ainda está em andamento, então nada mudou. Tente de novo em um minuto.",
                "Eine weitere Änderung für $who läuft noch, deshalb hat sich nichts geändert. Versuchen Sie es in einer Minute erneut.")
            // Face matching is no longer available for the client, so no retry or other action is
            // suggested.
            PromoteRefusal.FACE_MATCHING_UNAVAILABLE -> tr(
                "Face matching is no longer set up for this client, so the face we look for can't be changed.",
                "El reconocimiento facial ya no está configurado para este cliente, así que no se puede cambiar el rostro que buscamos.",
                "La reconnaissance faciale n’est plus configurée pour ce client, alors le visage recherché ne peut pas être modifié.",
                "O reconhecimento facial não está mais configurado para este cliente, então o rosto que procuramos não pode ser alterado.",
                "Die Gesichtserkennung ist für diesen Kunden nicht mehr eingerichtet, deshalb kann das gesuchte Gesicht nicht geändert werden.")
            // The guest already has the most reference faces that can be kept, so this one was not
            // added.
            PromoteRefusal.REFERENCE_LIMIT -> tr(
                "We already keep the most faces we can for $who, so we didn't add this one.",
                "Ya conservamos el máximo de rostros posible para $who, así que no agregamos este.",
                "Nous conservons déjà le maximum de visages possible pour $who, alors nous n’avons pas ajouté celui-ci.",
                "Já guardamos o máximo de rostos possível para $who, então não adicionamos este.",
                "Wir speichern für $who bereits die größtmögliche Zahl an Gesichtern, deshalb haben wir dieses nicht hinzugefügt.")
        }
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged, so "this guest" becomes
     * "This guest". The empty check keeps s[0] from failing on an empty string.
     */
    private fun capitalized(s: String): String =
        if (s.isEmpty()) s else s[0].uppercaseChar() + s.substring(1)
}
