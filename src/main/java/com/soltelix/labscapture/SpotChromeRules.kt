package com.soltelix.labscapture

/**
 * The pure decisions behind the spot chrome: what words the upload status wears, how a
 * photo's name is kept to one line, which fact owns the header's top line, what to call
 * the picker panel, and where the photo frame may draw. Kept free of Compose wiring so
 * every rule can be tested without a device.
 */
object SpotChromeRules {

    /** Past this many characters a photo name elides in the middle. */
    const val MAX_TITLE_CHARS = 30

    /** The not-yet-spotted state's alpha. */
    const val SPOT_INCOMPLETE_ALPHA = 0.38f

    /** The default flag, United States. */
    const val DEFAULT_FLAG = "🇺🇸"

    /** The fixed space reserved for the instruction line below the photo. */
    const val INSTRUCTION_STRIP_DP = 72

    /** Whether the photo has a server id, i.e. has been uploaded. */
    fun uploaded(serverPhotoId: String?): Boolean = !serverPhotoId.isNullOrBlank()

    /** The upload status words. */
    fun uploadWords(uploaded: Boolean): String =
        if (uploaded) {
            // The status follows uploaded() only, so a blank server id reads as waiting.
            tr("Uploaded", "Subida", "Téléversée", "Enviada", "Hochgeladen")
        } else {
            tr(
                "Waiting to upload",
                "En espera de subida",
                "En attente de téléversement",
                "Aguardando envio",
                "Wartet auf Upload",
            )
        }

    /**
     * Whether the photo's position stands in for the title: only when no real name is
     * known and a position is.
     */
    fun positionIsTitle(fileName: String?, position: Pair<Int, Int>?): Boolean =
        fileName.isNullOrBlank() && position != null

    /**
     * The header's top line: the position when no real name is known, [title] otherwise.
     */
    fun headerTitle(fileName: String?, position: Pair<Int, Int>?): String =
        if (positionIsTitle(fileName, position)) positionText(position!!) else title(fileName, position)

    /** The panel spells the position out whenever one exists, [title] otherwise. */
    fun panelTitle(fileName: String?, position: Pair<Int, Int>?): String =
        if (position != null) positionText(position) else title(fileName, position)

    /**
     * Where the photo frame may draw. When [centred], the photo is letterboxed into the
     * whole container; otherwise the container shrinks by [stripPx] and the photo sits at
     * its top.
     */
    fun photoRect(photo: PhotoSize, container: PhotoSize, stripPx: Float, centred: Boolean): FitRect {
        // Centred mode fits into the full container and ignores stripPx.
        if (centred) {
            return Letterbox.fit(photo, container)
        }
        // Height is clamped at zero, so a strip taller than the container leaves an empty room
        // rather than a negative one.
        val room = PhotoSize(container.width, (container.height - stripPx).coerceAtLeast(0f))
        val fit = Letterbox.fit(photo, room)
        // An unusable fit collapses to FitRect.ZERO; otherwise x is kept and y is pinned to 0, so
        // the photo hugs the top above the strip.
        return if (fit.width <= 0f) FitRect.ZERO
        else FitRect(fit.x, 0f, fit.width, fit.height)
    }

    /** True when the list is empty or any entry is not already on. */
    fun starAllSelected(alreadyOn: List<Boolean>): Boolean =
        alreadyOn.isEmpty() || !alreadyOn.all { it }

    /** The state a highlight tap moves to: the opposite of the current one. */
    fun nextHighlight(state: HighlightState): Boolean = !state.isOn

    /** The button's caption; pending outranks the state. */
    fun highlightCaption(state: HighlightState): String =
        if (state.isPending) {
            tr("Saving", "Guardando", "Enregistrement", "Salvando", "Wird gespeichert")
        } else {
            tr("Highlight", "Destacar", "En vedette", "Destacar", "Highlight")
        }

    /** The button's accessible sentence, read as one line by screen readers. */
    fun highlightWords(state: HighlightState): String = when {
        // Pending is checked first, so a pending change reads as saving whatever isOn says.
        state.isPending -> tr(
            "Highlight, saving",
            "Destacar, guardando",
            "En vedette, enregistrement en cours",
            "Destacar, salvando",
            "Highlight, wird gespeichert",
        )
        state.isOn -> tr(
            "Highlight, on",
            "Destacar, activado",
            "En vedette, activé",
            "Destacar, ativado",
            "Highlight, ein",
        )
        else -> tr(
            "Highlight, off",
            "Destacar, desactivado",
            "En vedette, désactivé",
            "Destacar, desativado",
            "Highlight, aus",
        )
    }

    /**
     * How the panel line splits between the place and the rates note: the place only takes
     * the left side for a phone guardian with a known place.
     */
    enum class PlaceLine { RATES_CENTRED, PLACE_LEFT_RATES_RIGHT }

    /**
     * An email guardian always gets the centred rates line, even when a place is known.
     */
    fun placeLine(place: PhoneFormat.Place?, channel: SpotChannel): PlaceLine =
        if (channel == SpotChannel.PHONE && place != null) {
            PlaceLine.PLACE_LEFT_RATES_RIGHT
        } else {
            PlaceLine.RATES_CENTRED
        }

    /** The panel's rates note for phone spots. */
    val RATES_NOTE: String
        get() = tr(
            "Message and data rates may apply",
            "Pueden aplicarse tarifas de mensajes y datos",
            "Des frais de messages et de données peuvent s’appliquer",
            "Podem ser cobradas tarifas de mensagens e dados",
            "Es können Nachrichten- und Datengebühren anfallen",
        )

    /** The cancel control beside a selected person's name, read as one line. */
    val CANCEL_PERSON_WORDS: String
        get() = tr(
            "Cancel, pick someone else",
            "Cancelar, elegir a otra persona",
            "Annuler, choisir quelqu’un d’autre",
            "Cancelar, escolher outra pessoa",
            "Abbrechen, jemand anderen wählen",
        )

    /** The label for a channel. */
    fun channelLabel(channel: SpotChannel): String = when (channel) {
        SpotChannel.PHONE -> tr("Text", "SMS", "Texto", "Texto", "SMS")
        SpotChannel.EMAIL -> tr("Email", "Correo", "Courriel", "E-mail", "E-Mail")
    }

    /** The picker panel's guidance hint. */
    val GUIDANCE_HINT: String
        get() = tr(
            "Tap their face, or their neck or chest if the face is hidden.",
            "Toque su rostro, o su cuello o pecho si el rostro está oculto.",
            "Touchez son visage, ou son cou ou sa poitrine si le visage est caché.",
            "Toque no rosto da pessoa, ou no pescoço ou no peito se o rosto estiver escondido.",
            "Tippen Sie auf das Gesicht, oder auf Hals oder Brust, wenn das Gesicht verdeckt ist.",
        )

    /** The file name when known, otherwise "Photo" with the position if there is one. */
    fun title(fileName: String?, position: Pair<Int, Int>?): String = when {
        // A blank name is treated like no name and falls through to the position.
        !fileName.isNullOrBlank() -> fileName
        position != null -> tr(
            "Photo ${position.first}",
            "Foto ${position.first}",
            "Photo ${position.first}",
            "Foto ${position.first}",
            "Foto ${position.first}",
        )
        else -> tr("Photo", "Foto", "Photo", "Foto", "Foto")
    }

    /** "Photo 3 of 12". */
    fun positionText(position: Pair<Int, Int>): String = tr(
        "Photo ${position.first} of ${position.second}",
        "Foto ${position.first} de ${position.second}",
        "Photo ${position.first} sur ${position.second}",
        "Foto ${position.first} de ${position.second}",
        "Foto ${position.first} von ${position.second}",
    )

    /**
     * Ellipsizes [text] in the middle past [maxChars] characters, keeping roughly 3:2 of
     * head against tail. Limits under 5 leave the text as it is.
     */
    fun middleEllipsis(text: String, maxChars: Int = MAX_TITLE_CHARS): String {
        // The ellipsis counts as one character, so the result is exactly maxChars long. With 30:
        // tail = 29 * 2 / 5 = 11, head = 18, giving 18 + 1 + 11 = 30.
        if (text.length <= maxChars || maxChars < 5) return text
        val tail = (maxChars - 1) * 2 / 5
        val head = maxChars - 1 - tail
        return text.take(head) + "…" + text.takeLast(tail)
    }
}
