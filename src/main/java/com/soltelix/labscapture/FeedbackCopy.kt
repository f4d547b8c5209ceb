/*
 * Supplies the texts for the feedback flow, each computed on read by passing tr its English,
 * Spanish, French, Portuguese and German variants, in that order. Because every member is a getter
 * or function, each read calls tr again instead of fixing the text when the object first loads.
 * NOTE_SCRUBBED is built from NOTE per language, and title and detail turn a
 * ProblemReports.Submitted outcome into a heading and a follow-up line.
 */
package com.soltelix.labscapture

/**
 * The texts shown around sending feedback.
 *
 * [NOTE] names what is sent along with every submission. [NOTE_SCRUBBED] adds
 * that phone numbers and email addresses are removed.
 */
object FeedbackCopy {

    /**
     * A getter rather than a stored value, so the heading is rebuilt through tr on every read.
     */
    val TITLE: String
        get() = tr("Send feedback", "Enviar comentarios", "Envoyer des commentaires", "Enviar feedback", "Feedback senden")

    /** What is sent along with every submission, and that no photos are. */
    val NOTE: String
        get() = tr("We also send the app version, this phone, the open event, your camera and print setup, the sync counts and the app's recent activity. No photos are sent.",
            "También enviamos la versión de la app, este teléfono, el evento abierto, la configuración de su cámara e impresión, los conteos de sincronización y la actividad reciente de la app. No se envían fotos.",
            "Nous envoyons aussi la version de l’appli, ce téléphone, l’événement ouvert, la configuration de votre appareil photo et de votre impression, les compteurs de synchronisation et l’activité récente de l’appli. Aucune photo n’est envoyée.",
            "Também enviamos a versão do app, este celular, o evento aberto, a configuração da sua câmera e da impressão, as contagens de sincronização e a atividade recente do app. Nenhuma foto é enviada.",
            "Wir senden außerdem die App-Version, dieses Handy, das geöffnete Event, Ihre Kamera- und Druckeinrichtung, die Synchronisierungszähler und die letzte Aktivität der App. Es werden keine Fotos gesendet.")

    /** [NOTE] plus the line that phone numbers and email addresses are removed. */
    val NOTE_SCRUBBED: String
        get() = tr(
            NOTE + " Phone numbers and email addresses are removed.",
            NOTE + " Se quitan los números de teléfono y las direcciones de correo electrónico.",
            NOTE + " Les numéros de téléphone et les adresses courriel sont retirés.",
            NOTE + " Números de celular e endereços de e-mail são removidos.",
            NOTE + " Telefonnummern und E-Mail-Adressen werden entfernt.",
        )

    /**
     * Status line shown while a submission is in flight; every variant ends with the single
     * ellipsis character rather than three dots.
     */
    val SENDING: String
        get() = tr("Sending…", "Enviando…", "Envoi…", "Enviando…", "Wird gesendet…")

    /**
     * Tells the user that an unsent item stays on the phone and goes out once they are back
     * online, so the wording promises later delivery rather than a failure.
     */
    val OFFLINE_CARD: String
        get() = tr("No signal right now? It is kept on this phone and goes out as soon as you are back online.",
            "¿No hay señal en este momento? Se guarda en este teléfono y se envía en cuanto vuelva a tener conexión.",
            "Pas de signal en ce moment? Il est conservé sur ce téléphone et part dès que vous êtes de nouveau en ligne.",
            "Sem sinal agora? Ele fica salvo neste celular e é enviado assim que você voltar a ficar online.",
            "Gerade kein Signal? Es bleibt auf diesem Handy gespeichert und wird gesendet, sobald Sie wieder online sind.")

    /**
     * detail returns this for both SENT and SAVED, so editing it changes the follow-up line for
     * both outcomes.
     */
    val ATTACHED: String
        get() = tr("The team sees it with your phone and event details already attached.",
            "El equipo lo ve junto con los detalles de su teléfono y del evento.",
            "L’équipe le voit avec les détails de votre téléphone et de l’événement déjà joints.",
            "A equipe vê isso com os detalhes do seu celular e do evento já anexados.",
            "Das Team sieht es zusammen mit den Angaben zu Ihrem Handy und zum Event.")

    /**
     * Exhaustive when over Submitted with no else branch, so adding a value to that enum stops
     * compiling until it gets a heading here.
     */
    fun title(s: ProblemReports.Submitted): String = when (s) {
        // Heading for a submission that went out.
        ProblemReports.Submitted.SENT ->
            tr("Thanks, that is sent", "Gracias, ya se envió", "Merci, c’est envoyé", "Obrigado, já foi enviado", "Danke, es wurde gesendet")
        // Heading for a submission that was kept instead of sent.
        ProblemReports.Submitted.SAVED ->
            tr("Thanks, that is saved", "Gracias, ya se guardó", "Merci, c’est enregistré", "Obrigado, já foi salvo", "Danke, es wurde gespeichert")
        ProblemReports.Submitted.REJECTED ->
            tr("This could not be sent", "No se pudo enviar", "Envoi impossible", "Não foi possível enviar", "Konnte nicht gesendet werden")
    }

    /**
     * Also exhaustive with no else branch; SENT and SAVED share one branch and both return
     * ATTACHED.
     */
    fun detail(s: ProblemReports.Submitted): String = when (s) {
        ProblemReports.Submitted.SENT, ProblemReports.Submitted.SAVED -> ATTACHED
        // REJECTED has no retry text and instead asks the user to contact a person directly.
        ProblemReports.Submitted.REJECTED -> tr("Please tell Robin directly.", "Por favor, avise directamente a Robin.", "Veuillez prévenir Robin directement.", "Avise o Robin diretamente.", "Bitte sagen Sie Robin direkt Bescheid.")
    }
}
