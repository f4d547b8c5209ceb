package com.soltelix.labscapture

/**
 * Everything on the print sheet that is a decision rather than something to show.
 */
object PrintSheetLogic {

    /** At or below this many sheets the box earns a warning. */
    const val LOW_SHEETS = 5

    data class Header(val text: String, val tone: HeaderTone)

    /**
     * Which sheet a print opens: the phone's chosen method, unless the route is blocked
     * ([PrintRoute.NONE], the case [PrintReasons.routeBlocked] explains): printing off on
     * the phone, or a station route while the event does not print or no station has
     * checked in.
     */
    fun route(masterOn: Boolean, method: PrintMethod, eventPrints: Boolean, hasStation: Boolean): PrintRoute = when {
        /**
         * Printing off on the phone wins over every method, even a chosen box or USB.
         */
        !masterOn -> PrintRoute.NONE
        method == PrintMethod.BOX -> PrintRoute.BOX
        method == PrintMethod.USB -> PrintRoute.USB
        /**
         * Box and USB need neither event printing nor a station; only the station route needs
         * both.
         */
        eventPrints && hasStation -> PrintRoute.STATION
        else -> PrintRoute.NONE
    }

    data class Caption(val text: String, val isWarning: Boolean)

    enum class HeaderTone { OK, LOW, WORKING, FAULT, IDLE }

    /**
     * What the sheet headline says. When the box is ready, the number of sheets
     * rides in the same line as the state word.
     */
    fun header(status: PrintBoxStatus, sheetsLeft: Int?): Header = when {
        // Activity is checked before tone, so a ready box that is busy shows its headline, not a
        // sheet count.
        status.showsActivity -> Header(status.headline, HeaderTone.WORKING)
        status.tone == PrintBoxStatus.Tone.READY -> when {
            sheetsLeft == null -> Header(tr("Ready", "Lista", "Prête", "Pronta", "Bereit"), HeaderTone.OK)
            // The limit is inclusive: 5 sheets reads "5 sheets left" with LOW tone, while 6 reads
            // "Ready · 6" with OK tone.
            sheetsLeft <= LOW_SHEETS -> Header(
                plural(
                    sheetsLeft,
                    tr("1 sheet left", "Queda 1 hoja", "1 feuille restante", "Resta 1 folha", "1 Bogen übrig"),
                    tr("$sheetsLeft sheets left", "Quedan $sheetsLeft hojas", "$sheetsLeft feuilles restantes", "Restam $sheetsLeft folhas", "$sheetsLeft Bögen übrig")
                ),
                HeaderTone.LOW,
            )
            else -> Header(
                tr("Ready · $sheetsLeft", "Lista · $sheetsLeft", "Prête · $sheetsLeft", "Pronta · $sheetsLeft", "Bereit · $sheetsLeft"),
                HeaderTone.OK,
            )
        }
        // Warnings and failures share the FAULT tone; only failures also get a fault line.
        status.tone == PrintBoxStatus.Tone.WARNING || status.tone == PrintBoxStatus.Tone.FAILURE ->
            Header(status.headline, HeaderTone.FAULT)
        status.tone == PrintBoxStatus.Tone.WORKING -> Header(status.headline, HeaderTone.WORKING)
        else -> Header(status.headline, HeaderTone.IDLE)
    }

    /**
     * The line under the headline when the box needs looking at: the sorted
     * alerts, or the failure's headline and detail. Null when nothing does.
     */
    fun faultLine(alerts: List<String>, status: PrintBoxStatus): String? = when {
        // Alerts outrank a failure, and sorting keeps the line stable whatever order they arrive
        // in: ["b", "a"] gives "a. b".
        alerts.isNotEmpty() -> alerts.sorted().joinToString(". ")
        // A failure with no detail shows its headline alone.
        status.tone == PrintBoxStatus.Tone.FAILURE ->
            status.detail?.let { "${status.headline}. $it" } ?: status.headline
        else -> null
    }

    /**
     * Which copy is going down, and whether that deserves a warning.
     */
    fun caption(isBranded: Boolean, note: String?, croppedPercent: Int?): Caption {
        // A crop outranks every other caption.
        if (croppedPercent != null) {
            return Caption(
                tr(
                    "$croppedPercent% is cropped off to fill the sheet. Check nobody at the edges is lost.",
                    "Se recorta el $croppedPercent% para llenar la hoja. Verifique que no se pierda nadie en los bordes.",
                    "$croppedPercent % est rogné pour remplir la feuille. Vérifiez que personne sur les bords n’est coupé.",
                    "$croppedPercent% é cortado para preencher a folha. Confira se ninguém nas bordas ficou de fora.",
                    "$croppedPercent % werden abgeschnitten, um den Bogen zu füllen. Prüfen Sie, dass an den Rändern niemand fehlt.",
                ),
                isWarning = true,
            )
        }
        return when {
            // Branding outranks the note, so a note only surfaces on an unbranded copy and then as
            // a warning.
            isBranded -> Caption(
                tr(
                    "Branded copy, same as the guest's.",
                    "Copia con marca, igual a la del invitado.",
                    "Copie avec marque, identique à celle de l’invité.",
                    "Cópia com marca, igual à que o convidado recebe.",
                    "Kopie mit Branding, wie beim Gast.",
                ),
                isWarning = false,
            )
            note != null -> Caption(overlayMissing(note), isWarning = true)
            else -> Caption(
                tr(
                    "Original photo, no branding.",
                    "Foto original, sin marca.",
                    "Photo originale, sans marque.",
                    "Foto original, sem marca.",
                    "Originalfoto, ohne Branding.",
                ),
                isWarning = false,
            )
        }
    }

    /**
     * Why the overlay could not be applied, read to the operator.
     */
    fun overlayMissing(note: String): String {
        // Matches only these English and Spanish wordings of the note; any other wording falls
        // through to the generic reason below.
        if (note.contains("has not reached the SMP server") ||
            note.contains("todavía no ha llegado al servidor de SMP")
        ) {
            return tr(
                "Not uploaded yet, so this prints without the overlay.",
                "Todavía no se sube, por lo que se imprime sin el marco.",
                "Pas encore téléversée, donc elle s’imprime sans le cadre.",
                "Ainda não foi enviada, então é impressa sem a moldura.",
                "Noch nicht hochgeladen, daher wird sie ohne Rahmen gedruckt.",
            )
        }
        // Strips a known lead-in and the final period so the reason fits the new sentence.
        // "Printing without branding, because the logo failed." becomes "Prints without the
        // overlay, because the logo failed."
        val reason = listOf("Printing without branding, because ", "Se imprime sin marca porque ")
            .fold(note) { acc, prefix -> acc.removePrefix(prefix) }
            .removeSuffix(".")
        return tr(
            "Prints without the overlay, because $reason.",
            "Se imprime sin el marco porque $reason.",
            "S’imprime sans le cadre, parce que $reason.",
            "É impressa sem a moldura, porque $reason.",
            "Wird ohne Rahmen gedruckt, weil $reason.",
        )
    }

    /** The rough printing time the sheet shows. */
    val WAIT_NOTE: String
        get() = tr(
            "About a minute a sheet",
            "Cerca de un minuto por hoja",
            "Environ une minute par feuille",
            "Cerca de um minuto por folha",
            "Etwa eine Minute pro Bogen",
        )

    /**
     * Whether a row carries a job that is waiting, current or in flight.
     */
    fun isPending(
        opId: String,
        waitingOpIds: List<String>,
        currentOpId: String?,
        flightOpIds: Collection<String>,
    ): Boolean = opId in waitingOpIds || opId == currentOpId || opId in flightOpIds

    /**
     * What a row says about its printing. Null is silence.
     */
    fun badge(isQueued: Boolean, printedCopies: Int?): String? = when {
        // A queued job outranks the printed count.
        isQueued -> tr(
            "Waiting to print", "Esperando para imprimir",
            "En attente d’impression", "Aguardando impressão", "Wartet auf den Druck",
        )
        // Zero or unknown copies leave the row silent.
        printedCopies != null && printedCopies > 0 -> tr(
            "Printed $printedCopies× already", "Ya se imprimió $printedCopies×",
            "Déjà imprimée ${printedCopies}×", "Já impressa ${printedCopies}×", "Bereits ${printedCopies}× gedruckt",
        )
        else -> null
    }

    /**
     * The warning for a copies figure bigger than the paper left in the box, or
     * null when there is enough or the count is unknown.
     */
    fun shortPaperWarning(needed: Int, left: Int?): String? =
        if (left != null && needed > left) plural(
            needed,
            tr(
                "Needs 1 sheet, the box has $left left. Load paper or print fewer.",
                "Necesita 1 hoja y a la caja le quedan $left. Cargue papel o imprima menos.",
                "1 feuille est nécessaire et il n’en reste que $left dans le boîtier. Chargez du papier ou imprimez moins.",
                "É preciso 1 folha e a caixa tem $left. Coloque papel ou imprima menos.",
                "Es wird 1 Bogen benötigt, die Box hat noch $left. Legen Sie Papier ein oder drucken Sie weniger.",
            ),
            tr(
                "Needs $needed sheets, the box has $left left. Load paper or print fewer.",
                "Necesita $needed hojas y a la caja le quedan $left. Cargue papel o imprima menos.",
                "$needed feuilles sont nécessaires et il n’en reste que $left dans le boîtier. Chargez du papier ou imprimez moins.",
                "São necessárias $needed folhas e a caixa tem $left. Coloque papel ou imprima menos.",
                "Es werden $needed Bögen benötigt, die Box hat noch $left. Legen Sie Papier ein oder drucken Sie weniger.",
            ),
        )
        else null

    /**
     * The print button's label: the photo count when several are ticked,
     * otherwise the number of copies.
     */
    fun buttonLabel(photoCount: Int, copies: Int): String = if (photoCount > 1) {
        // With several photos ticked, the label leaves out the copies count.
        tr(
            "Print $photoCount photos",
            "Imprimir $photoCount fotos",
            "Imprimer $photoCount photos",
            "Imprimir $photoCount fotos",
            "$photoCount Fotos drucken",
        )
    } else {
        plural(
            copies,
            tr("Print 1 copy", "Imprimir 1 copia", "Imprimer 1 copie", "Imprimir 1 cópia", "1 Kopie drucken"),
            tr("Print $copies copies", "Imprimir $copies copias", "Imprimer $copies copies", "Imprimir $copies cópias", "$copies Kopien drucken"),
        )
    }
}
