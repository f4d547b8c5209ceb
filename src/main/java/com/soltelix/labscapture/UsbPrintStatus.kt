/*
 * Turns everything known about the printer into one status row by checking inputs in a fixed
 * order: whether printing is enabled, then the USB link state, then whether a status code has been
 * read, and finally which group that code falls into. Each stage returns as soon as it decides, so
 * a later input only matters once every earlier check has passed. For example, a FAILED link shows
 * its failure text even when a status code is also known. The result carries a title, an optional
 * detail line, a tone, and whether an activity indicator is shown.
 */
package com.soltelix.labscapture

/**
 * Maps everything we know about the printer onto one row: what is wrong
 * and what to do about it.
 */
object UsbPrintStatus {

    /** @param statusCode last printer status code, or null when none has been read yet */
    fun of(
        printingEnabled: Boolean,
        link: UsbLinkState,
        model: String?,
        statusCode: Int?,
        printsLeft: Int?,
        mediaCode: Int?,
        failure: String?,
    ): PrintBoxStatus {
        // Disabled printing takes precedence over every other input, including the link and the
        // status code, and yields an IDLE row with no detail line.
        if (!printingEnabled) {
            return PrintBoxStatus(
                tr("Printing off", "Impresión desactivada",
                    "Impression désactivée", "Impressão desativada", "Drucken ausgeschaltet"),
                tone = PrintBoxStatus.Tone.IDLE,
            )
        }
        // Each listed link state other than OPEN returns its own row here. Only OPEN falls through
        // to the status-code checks below.
        when (link) {
            UsbLinkState.NO_DEVICE -> return PrintBoxStatus(
                tr("No printer found", "No se encontró ninguna impresora",
                    "Aucune imprimante trouvée", "Nenhuma impressora encontrada", "Kein Drucker gefunden"),
                tr("Plug the printer's USB cable into this phone. A USB-C adapter or hub is needed, and the printer must be switched on.",
                    "Conecte el cable USB de la impresora a este teléfono. Se necesita un adaptador o hub USB-C, y la impresora debe estar encendida.",
                    "Branchez le câble USB de l’imprimante à ce téléphone. Un adaptateur ou un concentrateur USB-C est nécessaire, et l’imprimante doit être allumée.",
                    "Conecte o cabo USB da impressora a este celular. É preciso um adaptador ou hub USB-C, e a impressora precisa estar ligada.",
                    "Stecken Sie das USB-Kabel des Druckers in dieses Handy. Dafür braucht es einen USB-C-Adapter oder -Hub, und der Drucker muss eingeschaltet sein."),
                tone = PrintBoxStatus.Tone.WARNING,
            )
            UsbLinkState.NEEDS_PERMISSION -> return PrintBoxStatus(
                tr("Allow USB access", "Permitir acceso USB",
                    "Autoriser l’accès USB", "Permitir acesso USB", "USB-Zugriff erlauben"),
                tr("Tap Allow when Android asks to let PrintDesk use the printer.",
                    "Toque Permitir cuando Android pregunte si PrintDesk puede usar la impresora.",
                    "Touchez Autoriser quand Android demande si PrintDesk peut utiliser l’imprimante.",
                    "Toque em Permitir quando o Android perguntar se o PrintDesk pode usar a impressora.",
                    "Tippen Sie auf Erlauben, wenn Android fragt, ob PrintDesk den Drucker verwenden darf."),
                tone = PrintBoxStatus.Tone.WARNING,
            )
            UsbLinkState.OPENING -> return PrintBoxStatus(
                tr("Reaching the printer", "Conectando con la impresora",
                    "Connexion à l’imprimante", "Conectando à impressora", "Verbindung zum Drucker"),
                tone = PrintBoxStatus.Tone.WORKING, showsActivity = true,
            )
            // When failure is non-null it becomes the detail line. Only a null failure falls back
            // to the generic unplug-and-restart advice.
            UsbLinkState.FAILED -> return PrintBoxStatus(
                tr("Can't talk to the printer", "No se pudo comunicar con la impresora",
                    "Impossible de joindre l’imprimante",
                    "Não foi possível conectar à impressora",
                    "Der Drucker ist nicht erreichbar"),
                failure ?: tr(
                    "Unplug the USB cable, plug it back in, and switch the printer off and on.",
                    "Desconecte el cable USB, vuelva a conectarlo y apague y encienda la impresora.",
                    "Débranchez le câble USB, rebranchez-le, puis éteignez et rallumez l’imprimante.",
                    "Desconecte o cabo USB, conecte-o de novo e desligue e ligue a impressora.",
                    "Ziehen Sie das USB-Kabel ab, stecken Sie es wieder ein und schalten Sie den Drucker aus und wieder ein."),
                tone = PrintBoxStatus.Tone.FAILURE,
            )
            UsbLinkState.OPEN -> Unit
        }
        // An open link with no status read yet produces exactly the same row as OPENING. The user
        // therefore sees one continuous "reaching" state across both phases.
        if (statusCode == null) {
            return PrintBoxStatus(
                tr("Reaching the printer", "Conectando con la impresora",
                    "Connexion à l’imprimante", "Conectando à impressora", "Verbindung zum Drucker"),
                tone = PrintBoxStatus.Tone.WORKING, showsActivity = true,
            )
        }
        // A null model falls back to a generic word for printer. The name is used only in the
        // ready title.
        val name = model ?: tr("Printer", "Impresora", "Imprimante", "Impressora", "Drucker")
        // The group of the code decides the row's shape and tone. WAITING, FIXABLE and HARDWARE
        // still take their wording from DnpStatus for the exact code. FIXABLE and HARDWARE differ
        // only in tone, WARNING versus FAILURE.
        return when (DnpStatus.group(statusCode)) {
            // The mediaCode!! in the wrong-paper branch relies on takes4x6 returning true whenever
            // mediaCode is null. If it returned false for null, that line would throw. In the
            // ready branch, a null printsLeft leaves the detail line empty. Otherwise the count is
            // passed to plural together with both a one-print wording and a many-prints wording.
            DnpStatus.Group.IDLE -> {
                // Only 4x6 paper counts as ready; anything else is flagged before printing.
                if (!DnpMedia.takes4x6(mediaCode)) PrintBoxStatus(
                    tr("Wrong paper size", "Tamaño de papel incorrecto",
                        "Format de papier incorrect", "Tamanho de papel incorreto",
                        "Falsches Papierformat"),
                    tr(
                        "The printer holds ${DnpMedia.words(mediaCode!!)} paper. Load 4x6 to print 4x6.",
                        "La impresora tiene papel ${DnpMedia.words(mediaCode)}. Cargue papel 4x6 para imprimir en 4x6.",
                        "L’imprimante contient du papier ${DnpMedia.words(mediaCode)}. Chargez du papier 4x6 pour imprimer en 4x6.",
                        "A impressora está com papel ${DnpMedia.words(mediaCode)}. Carregue papel 4x6 para imprimir em 4x6.",
                        "Im Drucker liegt Papier im Format ${DnpMedia.words(mediaCode)}. Legen Sie 4x6-Papier ein, um in 4x6 zu drucken.",
                    ),
                    tone = PrintBoxStatus.Tone.WARNING,
                ) else PrintBoxStatus(
                    tr("$name ready", "$name lista", "$name prête", "$name pronta", "$name bereit"),
                    printsLeft?.let { left ->
                        plural(
                            left,
                            tr("1 print left", "Queda 1 impresión",
                                "Il reste 1 impression", "Resta 1 impressão", "Noch 1 Abzug übrig"),
                            tr("$left prints left", "Quedan $left impresiones",
                                "Il reste $left impressions", "Restam $left impressões", "Noch $left Abzüge übrig"),
                        )
                    },
                    tone = PrintBoxStatus.Tone.READY,
                )
            }
            // Printing has a fixed title with no detail line and shows the activity indicator.
            DnpStatus.Group.PRINTING -> PrintBoxStatus(
                tr("Printing", "Imprimiendo", "Impression en cours", "Imprimindo", "Druckt"),
                tone = PrintBoxStatus.Tone.WORKING, showsActivity = true,
            )
            DnpStatus.Group.WAITING -> PrintBoxStatus(
                DnpStatus.words(statusCode),
                tone = PrintBoxStatus.Tone.WORKING, showsActivity = true,
            )
            DnpStatus.Group.FIXABLE -> PrintBoxStatus(
                DnpStatus.words(statusCode),
                DnpStatus.advice(statusCode),
                tone = PrintBoxStatus.Tone.WARNING,
            )
            DnpStatus.Group.HARDWARE -> PrintBoxStatus(
                DnpStatus.words(statusCode),
                DnpStatus.advice(statusCode),
                tone = PrintBoxStatus.Tone.FAILURE,
            )
            // A code outside the known groups is shown as a number in the title, so it still
            // reaches the user. It is treated as a WARNING rather than a FAILURE.
            DnpStatus.Group.UNKNOWN -> PrintBoxStatus(
                tr("Unknown printer status $statusCode", "Estado de impresora desconocido: $statusCode",
                    "État de l’imprimante inconnu : $statusCode", "Status da impressora desconhecido: $statusCode",
                    "Unbekannter Druckerstatus: $statusCode"),
                tone = PrintBoxStatus.Tone.WARNING,
            )
        }
    }
}
