/*
 * Supplies the user-facing text for the event photos setting and gallery, plus the key that
 * setting is stored under. Every text is a getter that calls tr with five versions in English,
 * Spanish, French, Portuguese and German order, so it is worked out again on each read rather than
 * fixed once when the object loads.
 */
package com.soltelix.labscapture

object EventPhotosCopy {

    /**
     * Unlike the texts below this never goes through tr, so it stays the same whatever the
     * language.
     */
    const val PREFS_KEY = "showEventPhotos"

    /**
     * Heading for the setting; the five arguments keep the same language order as every getter
     * here.
     */
    val SECTION: String
        get() = tr(
            "Team photos", "Fotos del equipo",
            "Photos de l’équipe", "Fotos da equipe", "Team-Fotos"
        )

    val TITLE: String
        get() = tr(
            "Show photos already in this event",
            "Mostrar las fotos que ya están en este evento",
            "Afficher les photos déjà dans cet événement",
            "Mostrar as fotos que já estão neste evento",
            "Fotos zeigen, die schon in diesem Event sind"
        )

    /**
     * The + joins add no space, so each first piece ends with one before the sentence that
     * follows; keep that when editing a translation.
     */
    val SUBTITLE: String
        get() = tr(
            "See what teammates, and earlier in the event, have already shot. " +
                "A small count shows next to the upload status; tap it to look.",
            "Vea lo que sus compañeros, y lo que se tomó antes en el evento, ya fotografiaron. " +
                "Aparece un conteo pequeño junto al estado de subida; tóquelo para verlas.",
            "Voyez ce que vos coéquipiers, et ce qui a été pris plus tôt pendant l’événement, " +
                "ont déjà photographié. Un petit compteur apparaît à côté de l’état du téléversement; " +
                "touchez-le pour regarder.",
            "Veja o que seus colegas, e o que foi feito antes no evento, já fotografaram. " +
                "Uma pequena contagem aparece ao lado do status de envio; toque nela para olhar.",
            "Sehen Sie, was Teamkollegen und früher im Event schon fotografiert haben. " +
                "Neben dem Upload-Status erscheint eine kleine Zahl; tippen Sie darauf, um nachzusehen."
        )

    val EMPTY: String
        get() = tr(
            "Nothing in this event yet.",
            "Aún no hay nada en este evento.",
            "Rien dans cet événement pour le moment.",
            "Ainda não há nada neste evento.",
            "In diesem Event ist noch nichts."
        )

    /**
     * Separate from EMPTY, which speaks of an event with nothing in it; this text speaks of photos
     * that exist but cannot be shown.
     */
    val NOT_VISIBLE: String
        get() = tr(
            "Photos from this event cannot be shown on this phone.",
            "Las fotos de este evento no se pueden mostrar en este teléfono.",
            "Les photos de cet événement ne peuvent pas être affichées sur ce téléphone.",
            "As fotos deste evento não podem ser mostradas neste celular.",
            "Die Fotos dieses Events können auf diesem Handy nicht angezeigt werden."
        )

    /**
     * Refers to one photo and names the connection, unlike the event-wide texts above.
     */
    val LOAD_FAILED: String
        get() = tr(
            "Could not load this photo. Check the connection and try again.",
            "No se pudo cargar esta foto. Revise la conexión e intente de nuevo.",
            "Impossible de charger cette photo. Vérifiez la connexion et réessayez.",
            "Não foi possível carregar esta foto. Confira a conexão e tente de novo.",
            "Das Foto konnte nicht geladen werden. Prüfen Sie die Verbindung und versuchen Sie es erneut."
        )
}
