/*
 * Turns the printing state into one user-facing PrintReason, which is a sentence plus an optional
 * PrintFix, for whichever condition stops a print first. Each public function walks its checks in
 * a fixed order and returns at the first one that fails. When several conditions fail together,
 * the earliest failing check decides the message. routeBlocked always returns a reason, while usb
 * and box return null once every check passes. Both usb and box hand over to photoReason last, so
 * the photo's state is reported only when nothing about the printer blocks. The label and messages
 * are computed on each call rather than stored, since TURN_ON_LABEL is a getter.
 */
package com.soltelix.labscapture

/**
 * Plain sentences for why printing cannot go ahead, each as a
 * [PrintReason] with at most one [PrintFix].
 */
object PrintReasons {
    /** Label for turning printing on for the current event. */
    val TURN_ON_LABEL: String
        get() = tr(
            "Turn on printing for this event",
            "Activar la impresión en este evento",
            "Activer l\u2019impression pour cet \u00e9v\u00e9nement",
            "Ativar a impressão neste evento",
            "Drucken für dieses Event einschalten",
        )

    /**
     * Why the route cannot print: the phone's master switch first, then for
     * stations the event's printing and a checked-in station, else not set up.
     */
    fun routeBlocked(
        masterOn: Boolean,
        method: PrintMethod,
        eventPrints: Boolean,
        hasStation: Boolean,
    ): PrintReason {
        // With the master switch off, method, eventPrints and hasStation are never read. For
        // example, masterOn=false with method STATION and eventPrints=false still yields the
        // settings fix, not the event message.
        if (!masterOn) {
            return PrintReason(
                tr(
                    "Printing is off on this phone.",
                    "La impresión está desactivada en este teléfono.",
                    "L’impression est désactivée sur ce téléphone.",
                    "A impressão está desativada neste celular.",
                    "Drucken ist auf diesem Handy ausgeschaltet.",
                ),
                PrintFix.OPEN_PRINTING_SETTINGS,
            )
        }
        // Only the STATION method has event-level checks. Any other method with the master switch
        // on goes straight to the not-set-up reason.
        if (method == PrintMethod.STATION) {
            // Event printing is checked before station check-in, so eventPrints=false with
            // hasStation=false gives the event message. This is the only reason here built with no
            // PrintFix and with the extra true argument.
            if (!eventPrints) {
                return PrintReason(
                    tr(
                        "Printing is off for this event.",
                        "La impresión está desactivada en este evento.",
                        "L’impression est désactivée pour cet événement.",
                        "A impressão está desativada neste evento.",
                        "Drucken ist für dieses Event ausgeschaltet.",
                    ),
                    null,
                    true,
                )
            }
            // Reached only when the event prints. RETRY is the fix here, unlike the settings fix
            // used by the master-switch and fallback reasons.
            if (!hasStation) {
                return PrintReason(
                    tr(
                        "No print station has checked in for this event yet.",
                        "Ninguna estación de impresión se ha conectado a este evento todavía.",
                        "Aucune station d’impression ne s’est encore connectée à cet événement.",
                        "Nenhuma estação de impressão se conectou a este evento ainda.",
                        "Bisher hat sich keine Druckstation bei diesem Event gemeldet.",
                    ),
                    PrintFix.RETRY,
                )
            }
        }
        // Fallback when no earlier check returned: a non-STATION method with the master switch on,
        // or a STATION method whose event prints and has a station. Because that last case also
        // lands here, a result from this function never means the route is clear.
        return PrintReason(
            tr(
                "Printing is not set up on this phone yet.",
                "La impresión todavía no está configurada en este teléfono.",
                "L’impression n’est pas encore configurée sur ce téléphone.",
                "A impressão ainda não está configurada neste celular.",
                "Drucken ist auf diesem Handy noch nicht eingerichtet.",
            ),
            PrintFix.OPEN_PRINTING_SETTINGS,
        )
    }

    /**
     * Why the phone's own USB printer is not ready to take a job, for every
     * link state. [statusCode]/[mediaCode] are the printer's reported codes
     * once the link is OPEN; [failure] replaces the default advice when the
     * link failed; the last two are the photo's readiness. Null when ready.
     */
    fun usb(
        link: UsbLinkState, model: String?, statusCode: Int?, mediaCode: Int?,
        failure: String?, photoReady: Boolean, photoProblem: String?,
    ): PrintReason? {
        // Every branch of this when returns, so each UsbLinkState maps to exactly one outcome.
        // Only OPEN can yield null, and only through photoReason.
        when (link) {
            UsbLinkState.NO_DEVICE -> return PrintReason(
                tr(
                    "No printer found. Plug the printer's USB cable into this phone and switch the printer on.",
                    "No se encontró ninguna impresora. Conecte el cable USB de la impresora a este teléfono y encienda la impresora.",
                    "Aucune imprimante trouvée. Branchez le câble USB de l’imprimante à ce téléphone et allumez l’imprimante.",
                    "Nenhuma impressora encontrada. Conecte o cabo USB da impressora a este celular e ligue a impressora.",
                    "Kein Drucker gefunden. Stecken Sie das USB-Kabel des Druckers in dieses Handy und schalten Sie den Drucker ein.",
                ),
                null,
            )
            // ALLOW_USB is offered only for this state. NO_DEVICE and OPENING carry no fix.
            UsbLinkState.NEEDS_PERMISSION -> return PrintReason(
                tr(
                    "Android has not let this app use the printer yet. Tap Allow when it asks.",
                    "Android todavía no permite que esta app use la impresora. Toque Permitir cuando se lo pida.",
                    "Android n’a pas encore autorisé cette appli à utiliser l’imprimante. Touchez Autoriser quand il le demande.",
                    "O Android ainda não permitiu que este app use a impressora. Toque em Permitir quando ele pedir.",
                    "Android hat dieser App die Nutzung des Druckers noch nicht erlaubt. Tippen Sie auf Erlauben, wenn Sie gefragt werden.",
                ),
                PrintFix.ALLOW_USB,
            )
            UsbLinkState.OPENING -> return PrintReason(
                tr(
                    "Reaching the printer.", "Conectando con la impresora.",
                    "Connexion à l’imprimante.", "Conectando à impressora.",
                    "Verbindung zum Drucker wird hergestellt.",
                ),
                null,
            )
            // A non-null failure replaces only the advice part and is appended unchanged to each
            // of the five variants. The leading "cannot talk" sentence stays, and RETRY is offered
            // whether or not failure is given.
            UsbLinkState.FAILED -> return PrintReason(
                tr(
                    "Can't talk to the printer. " + (failure ?: "Unplug the USB cable, plug it back in, and switch the printer off and on."),
                    "No se pudo comunicar con la impresora. " + (failure ?: "Desconecte el cable USB, vuelva a conectarlo y apague y encienda la impresora."),
                    "Impossible de communiquer avec l’imprimante. " + (failure ?: "Débranchez le câble USB, rebranchez-le, puis éteignez et rallumez l’imprimante."),
                    "Não foi possível se comunicar com a impressora. " + (failure ?: "Desconecte o cabo USB, conecte de novo e desligue e ligue a impressora."),
                    "Der Drucker antwortet nicht. " + (failure ?: "Ziehen Sie das USB-Kabel ab, stecken Sie es wieder ein und schalten Sie den Drucker aus und wieder ein."),
                ),
                PrintFix.RETRY,
            )
            UsbLinkState.OPEN -> {
                // Until the printer sends a status code, the reason is a wait message, and neither
                // paper nor photo is checked.
                if (statusCode == null) return PrintReason(
                    tr(
                        "Waiting for the printer to answer.",
                        "Esperando la respuesta de la impresora.",
                        "En attente de la réponse de l’imprimante.",
                        "Aguardando a resposta da impressora.",
                        "Warten auf die Antwort des Druckers.",
                    ),
                    null,
                )
                // DnpStatus.group sorts the raw code into a Group, and every Group branch returns.
                // Paper and photo are therefore examined only in IDLE.
                when (DnpStatus.group(statusCode)) {
                    DnpStatus.Group.IDLE -> {
                        // Paper is checked before the photo. If takes4x6 rejects mediaCode, the
                        // paper message is returned even when the photo is not ready either.
                        if (!DnpMedia.takes4x6(mediaCode)) {
                            return PrintReason(
                                tr(
                                    "The printer holds ${DnpMedia.words(mediaCode!!)} paper. Load 4x6 to print 4x6.",
                                    "La impresora tiene papel ${DnpMedia.words(mediaCode)}. Cargue papel 4x6 para imprimir en 4x6.",
                                    "L’imprimante contient du papier ${DnpMedia.words(mediaCode)}. Chargez du papier 4x6 pour imprimer en 4x6.",
                                    "A impressora tem papel ${DnpMedia.words(mediaCode)}. Carregue papel 4x6 para imprimir em 4x6.",
                                    "Im Drucker liegt ${DnpMedia.words(mediaCode)}-Papier. Legen Sie 4x6-Papier ein, um in 4x6 zu drucken.",
                                ),
                                null,
                            )
                        }
                        // Idle printer with accepted paper: the result is whatever photoReason
                        // gives, which is null when the photo is ready and has no problem.
                        return photoReason(photoReady, photoProblem)
                    }
                    // Neither PRINTING nor WAITING offers a fix. Their text says printing resumes
                    // once the printer is done or ready.
                    DnpStatus.Group.PRINTING -> return PrintReason(
                        tr(
                            "The printer is printing a sheet. Print works again when it finishes.",
                            "La impresora está imprimiendo una hoja. Imprimir vuelve a funcionar cuando termine.",
                            "L’imprimante imprime une feuille. L’impression refonctionne quand elle a terminé.",
                            "A impressora está imprimindo uma folha. Imprimir volta a funcionar quando ela terminar.",
                            "Der Drucker druckt gerade einen Bogen. Drucken funktioniert wieder, wenn er fertig ist.",
                        ),
                        null,
                    )
                    // DnpStatus.words for the code leads the sentence, followed by a fixed tail in
                    // each variant.
                    DnpStatus.Group.WAITING -> return PrintReason(
                        tr(
                            "${DnpStatus.words(statusCode)}. Print works again when the printer is ready.",
                            "${DnpStatus.words(statusCode)}. Imprimir vuelve a funcionar cuando la impresora esté lista.",
                            "${DnpStatus.words(statusCode)}. L’impression refonctionne quand l’imprimante est prête.",
                            "${DnpStatus.words(statusCode)}. Imprimir volta a funcionar quando a impressora estiver pronta.",
                            "${DnpStatus.words(statusCode)}. Drucken funktioniert wieder, wenn der Drucker bereit ist.",
                        ),
                        null,
                    )
                    // These two groups skip tr. DnpStatus.words and, when non-null,
                    // DnpStatus.advice are joined by ". " with a final period. Words "W" and
                    // advice "A" give "W. A.", and null advice gives "W.".
                    DnpStatus.Group.FIXABLE, DnpStatus.Group.HARDWARE ->
                        return PrintReason(
                            listOfNotNull(
                                DnpStatus.words(statusCode),
                                DnpStatus.advice(statusCode),
                            ).joinToString(". ") + ".",
                            null,
                        )
                    // An unrecognised group still returns a reason quoting the raw statusCode. An
                    // unknown status therefore blocks printing instead of falling through to null.
                    DnpStatus.Group.UNKNOWN -> return PrintReason(
                        tr(
                            "The printer reported status $statusCode.",
                            "La impresora informó el estado $statusCode.",
                            "L’imprimante a signalé l’état $statusCode.",
                            "A impressora informou o status $statusCode.",
                            "Der Drucker hat den Status $statusCode gemeldet.",
                        ),
                        null,
                    )
                }
            }
        }
    }

    /**
     * Why the phone cannot hand the box a job, checked in order: reaching
     * the box, printer attached, the box's fault line, paper reported,
     * paper left, then the photo. Null when ready.
     */
    fun box(
        connected: Boolean,
        hasPrinter: Boolean,
        mediaTrusted: Boolean,
        faultLine: String?,
        sheetsLeft: Int?,
        photoReady: Boolean,
        photoProblem: String?,
    ): PrintReason? {
        // A box that cannot be reached is reported before anything about its printer or the photo,
        // with RETRY as the fix.
        if (!connected) {
            return PrintReason(
                tr(
                    "This phone cannot reach the print box. Check it is on the box's Wi-Fi, then try again.",
                    "Este teléfono no puede conectarse a la caja de impresión. Verifique que esté en el Wi-Fi de la caja e intente de nuevo.",
                    "Ce téléphone ne peut pas joindre le boîtier d’impression. Vérifiez qu’il est sur le Wi-Fi du boîtier, puis réessayez.",
                    "Este celular não consegue alcançar a caixa de impressão. Verifique se ele está no Wi-Fi da caixa e tente de novo.",
                    "Dieses Handy erreicht die Druckbox nicht. Prüfen Sie, ob es im WLAN der Box ist, und versuchen Sie es erneut.",
                ),
                PrintFix.RETRY,
            )
        }
        // This is the only reason in the file that offers OPEN_BOX_PAGE.
        if (!hasPrinter) {
            return PrintReason(
                tr(
                    "The box has no printer attached. Check the printer's USB cable and power.",
                    "La caja no tiene ninguna impresora conectada. Revise el cable USB y la alimentación de la impresora.",
                    "Le boîtier n’a aucune imprimante branchée. Vérifiez le câble USB et l’alimentation de l’imprimante.",
                    "A caixa não tem nenhuma impressora conectada. Verifique o cabo USB e a alimentação da impressora.",
                    "An der Box ist kein Drucker angeschlossen. Prüfen Sie das USB-Kabel und die Stromversorgung des Druckers.",
                ),
                PrintFix.OPEN_BOX_PAGE,
            )
        }
        // Any non-null faultLine is shown verbatim, with no fix. It ranks above the paper checks,
        // so a fault hides both unreported paper and an empty roll.
        faultLine?.let { return PrintReason(it, null) }
        // Until the paper report is trusted, sheetsLeft is not consulted at all.
        if (!mediaTrusted) {
            return PrintReason(
                tr(
                    "The printer has not reported its paper yet. Give it a moment.",
                    "La impresora todavía no ha informado su papel. Espere un momento.",
                    "L’imprimante n’a pas encore signalé son papier. Patientez un instant.",
                    "A impressora ainda não informou o papel. Aguarde um momento.",
                    "Der Drucker hat sein Papier noch nicht gemeldet. Warten Sie einen Moment.",
                ),
                PrintFix.RETRY,
            )
        }
        // A null sheetsLeft passes, so an unknown count never blocks. A count of 0 or any negative
        // number reads as out of paper, while 1 passes.
        if (sheetsLeft != null && sheetsLeft <= 0) {
            return PrintReason(
                tr(
                    "The printer is out of paper. Load a new roll.",
                    "La impresora no tiene papel. Cargue un rollo nuevo.",
                    "L’imprimante n’a plus de papier. Chargez un nouveau rouleau.",
                    "A impressora está sem papel. Carregue um rolo novo.",
                    "Dem Drucker fehlt das Papier. Legen Sie eine neue Rolle ein.",
                ),
                null,
            )
        }
        // Every box check has passed, so the outcome now depends only on the photo.
        return photoReason(photoReady, photoProblem)
    }

    /** The photo's problem, or that it is still being prepared; null when ready. */
    private fun photoReason(photoReady: Boolean, photoProblem: String?): PrintReason? =
        when {
            // A problem outranks readiness: photoProblem is shown as given even when photoReady is
            // true.
            photoProblem != null -> PrintReason(photoProblem, null)
            // With no problem, a photo that is not ready gives a waiting message. Null comes only
            // when the photo is both ready and problem-free.
            !photoReady -> PrintReason(
                tr(
                    "Getting the photo ready.", "Preparando la foto.",
                    "Préparation de la photo.", "Preparando a foto.",
                    "Foto wird vorbereitet.",
                ),
                null,
            )
            else -> null
        }
}
