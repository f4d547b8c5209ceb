package com.soltelix.labscapture

/**
 * The strip of status chips under the show name — sync, camera, and printer,
 * three glances at "is this OK".
 *
 * Tone colours the point, nothing else, and a working printer is never a warning.
 */
object StatusChips {

    // The resting words of the sync chip when nothing waits and nothing failed.
    val SYNCED_WORDS: String
        get() = tr(
            "Uploads up to date", "Subidas al día", "Téléversements à jour",
            "Envios em dia", "Alles hochgeladen",
        )

    /**
     * The sync chip. [pending] counts photos that have not reached the server,
     * [headline] is the queue's own one-line status. [headAttempts] is the retry
     * count of the photo heading the queue, or 0 when it was never tried; a photo
     * that keeps coming back turns the chip bad, unless [offline] explains the
     * retries. [credentialRejected] always turns a waiting chip bad.
     * With nothing waiting, [lastError] stands in for the resting word, so a failed
     * send never dresses up as sent.
     */
    fun sync(
        pending: Int,
        headline: String,
        headAttempts: Int,
        credentialRejected: Boolean,
        lastError: String?,
        shotCount: Int,
        offline: Boolean = false,
    ): StatusChip =
        when {
            // Waiting photos outrank lastError, so the queue headline shows even after a failed
            // send. Retries while offline stay WARN, but a refused credential is BAD either way.
            pending > 0 -> StatusChip(
                kind = ChipKind.SYNC,
                headline,
                // A photo that keeps failing poisons the whole row, and a
                // refused login is the same dead end. Either way the emcee has
                // to be told to fix something, not watch "waiting" forever.
                tone = if ((headAttempts > 0 && !offline) || credentialRejected)
                    ChipTone.BAD else ChipTone.WARN,
                tag = "queue.badge",
                true,
            )

            // A failed send is not "sent".
            lastError != null -> StatusChip(ChipKind.SYNC, lastError, ChipTone.BAD, "capture.chip.sync")

            // This is reached only with an empty queue and no lastError. A shotCount of 0 falls
            // through to SYNCED_WORDS.
            shotCount > 0 -> StatusChip(
                kind = ChipKind.SYNC,
                // Nothing waits and everything was sent.
                text = plural(
                    shotCount,
                    tr("$shotCount photo sent", "$shotCount foto enviada", "$shotCount photo envoyée", "$shotCount foto enviada", "$shotCount Foto gesendet"),
                    tr("$shotCount photos sent", "$shotCount fotos enviadas", "$shotCount photos envoyées", "$shotCount fotos enviadas", "$shotCount Fotos gesendet"),
                ),
                tone = ChipTone.OK,
                tag = "capture.chip.sync",
            )

            else -> StatusChip(ChipKind.SYNC, SYNCED_WORDS, ChipTone.OK, "capture.chip.sync")
        }

    /**
     * The camera chip: the phone's own camera, a cabled body, or a body this app
     * joined over wifi. Tethered, the chip names the connected body instead of
     * the generic "tethered".
     * [tetherNotReceiving] means a body is connected but shooting delivers no
     * photos, so it reads as bad rather than connected.
     * Joined to a card, the chip names the card and its state.
     */
    fun camera(
        source: CaptureSource,
        tetherConnectedName: String?,
        tetherNotReceiving: Boolean,
        cardState: WifiCardCamera.State,
        liveViewOn: Boolean = false,
        cardName: String? = null,
        // What the connected Sony body reports; null when there is no reading.
        sony: SonyReading? = null,
    ): StatusChip = when (source) {
        // The phone camera is always OK. This source has no connecting state to report.
        CaptureSource.PHONE -> StatusChip(
            kind = ChipKind.CAMERA,
            text = tr("Phone camera", "Cámara del teléfono", "Appareil photo du téléphone", "Câmera do celular", "Handykamera"),
            tone = ChipTone.OK,
            tag = "capture.chip.camera",
            true,
            true,
            liveViewOn,
        )

        // The order matters here. Not receiving beats everything, so a connected Sony body with a
        // reading still shows bad when no photos arrive.
        CaptureSource.TETHERED -> when {
            tetherNotReceiving -> StatusChip(
                kind = ChipKind.CAMERA,
                text = tr("Not receiving photos", "No recibe fotos", "Ne reçoit pas de photos", "Não está recebendo fotos", "Empfängt keine Fotos"),
                tone = ChipTone.BAD,
                tag = "tether.state",
                true,
                true,
                liveViewOn,
            )
            // A connected Sony body with a setup reading shows that reading.
            tetherConnectedName != null && sony != null && SonySetup.chip(sony) != null -> {
                // The !! relies on the guard above having just seen a non-null chip for this same
                // reading.
                val (head, tone) = SonySetup.chip(sony)!!
                StatusChip(
                    kind = ChipKind.CAMERA,
                    text = head,
                    tone = tone,
                    tag = "tether.state",
                    true,
                    true,
                    liveViewOn,
                )
            }

            // This is reached only with no working Sony reading, and it names the body.
            tetherConnectedName != null -> StatusChip(
                kind = ChipKind.CAMERA,
                text = tr("Connected: $tetherConnectedName", "Conectada: $tetherConnectedName", "Connecté : $tetherConnectedName", "Conectada: $tetherConnectedName", "Verbunden: $tetherConnectedName"),
                tone = ChipTone.OK,
                tag = "tether.state",
                true,
                true,
                liveViewOn,
            )

            else -> StatusChip(
                kind = ChipKind.CAMERA,
                text = tr("Tethered, not connected", "Por cable, no conectada", "Par câble, non connecté", "Por cabo, não conectada", "Per Kabel, nicht verbunden"),
                tone = ChipTone.BAD,
                tag = "tether.state",
                true,
                true,
                liveViewOn,
            )
        }

        // Unlike the other sources, this chip passes no live-view flag.
        CaptureSource.WIFI_CARD -> {
            val name = CardJoin.chipName(cardName)
            // With no else branch, a new card state will not compile until it gets a headline and
            // a tone here.
            val (headline, tone) = when (cardState) {
                is WifiCardCamera.State.Idle ->
                    tr("$name, not connected", "$name, no conectada", "$name, non connectée", "$name, não conectado", "$name, nicht verbunden") to ChipTone.WARN
                is WifiCardCamera.State.Looking ->
                    tr("$name, looking", "$name, buscando", "$name, recherche en cours", "$name, procurando", "$name, sucht") to ChipTone.WARN
                // Waiting for the import choice still means the card is connected.
                is WifiCardCamera.State.AwaitingImportChoice ->
                    tr("$name, connected", "$name, conectada", "$name, connectée", "$name, conectado", "$name, verbunden") to ChipTone.OK
                is WifiCardCamera.State.Connected ->
                    tr("$name, connected", "$name, conectada", "$name, connectée", "$name, conectado", "$name, verbunden") to ChipTone.OK
                is WifiCardCamera.State.Failed ->
                    tr("$name, cannot connect", "$name, no se puede conectar", "$name, connexion impossible", "$name, não consegue conectar", "$name, Verbindung nicht möglich") to ChipTone.BAD
            }
            StatusChip(ChipKind.CAMERA, headline, tone, "wificard.state")
        }
    }

    /** The plain reason a card join failed, or null when there is none to show. */
    fun cardFailReason(cardState: WifiCardCamera.State): String? =
        (cardState as? WifiCardCamera.State.Failed)
            ?.message?.trim()?.takeIf { it.isNotEmpty() }?.let(CardJoin::plainReason)

    /**
     * The printer chip, or nothing when printing is switched off.
     */
    fun printer(
        printingEnabled: Boolean,
        headline: String,
        tone: PrintBoxStatus.Tone,
        queueLabel: String?,
    ): StatusChip? {
        // A null here is dropped from the row, so with printing off the strip has only two chips.
        if (!printingEnabled) return null
        val chipTone = when (tone) {
            // One "the system is fine" answer, and a working printer joins it.
            PrintBoxStatus.Tone.READY, PrintBoxStatus.Tone.WORKING -> ChipTone.OK
            PrintBoxStatus.Tone.WARNING -> ChipTone.WARN
            PrintBoxStatus.Tone.FAILURE -> ChipTone.BAD
            // An idle printer is a warning and does not count as part of the fine system.
            PrintBoxStatus.Tone.IDLE -> ChipTone.WARN
        }
        // For example, "Ready" with "2 queued" shows "Ready · 2 queued", and a null label shows
        // the headline alone.
        val shown = if (queueLabel == null) headline else "$headline · $queueLabel"
        return StatusChip(ChipKind.PRINTER, shown, chipTone, "print.strip")
    }

    /**
     * The chip row in display order, nulls dropped. While a photo is open only
     * the sync chip stays.
     */
    fun row(
        sync: StatusChip,
        camera: StatusChip,
        printer: StatusChip?,
        photoOpen: Boolean = false,
    ): List<StatusChip> {
        // An open photo hides the camera and printer chips even when they are bad. Only the sync
        // state stays visible.
        if (photoOpen) return listOf(sync)
        return listOfNotNull(sync, camera, printer)
    }
}
