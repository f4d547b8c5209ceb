package com.soltelix.labscapture

/**
 * The plain-language status lines for print stations.
 */
object StationPrintWords {

    /**
     * The event's one print destination, resolved.
     *
     * Preference order is `route` then the default station; null when
     * neither is set to a non-blank name.
     */
    fun target(reply: PrintStationsReply?): String? =
        reply?.route?.takeIf { it.isNotBlank() }
            ?: reply?.defaultStation?.takeIf { it.isNotBlank() }

    /**
     * The one-liner shown under the print button.
     *
     * Names the destination when there is one, and falls back to the
     * event's print station when there is not; notes a pending save.
     */
    fun destinationLine(reply: PrintStationsReply?, pending: Boolean = false): String {
        // Built first so both destination forms end with the same suffix; it is empty when nothing
        // is pending.
        val held = if (pending) {
            tr(en = " (waiting to save)", es = " (esperando para guardar)",
                fr = " (en attente d’enregistrement)", pt = " (aguardando para salvar)",
                de = " (wartet auf Speichern)")
        } else ""
        // A blank route or station name counts as unset, so whitespace never reaches the line.
        val name = target(reply)
        if (name != null) return tr(
            en = "Prints at ${name}$held.",
            es = "Imprime en $name$held.",
            fr = "Imprime à $name$held.",
            pt = "Imprime em $name$held.",
            de = "Druckt auf $name$held."
        )
        // Reached when neither route nor default station is a non-blank name, including a null
        // reply.
        return tr(
            en = "Prints at the event's print station$held.",
            es = "Imprime en la estación de impresión del evento$held.",
            fr = "Imprime à la station d’impression de l’événement$held.",
            pt = "Imprime na estação de impressão do evento$held.",
            de = "Druckt an der Druckstation des Events$held."
        )
    }

    /**
     * The status line for the current print choice, or null when there
     * is nothing to say.
     */
    fun choiceStatus(choice: PrintRouteChoice, listIsFresh: Boolean): String? = when {
        // Pending is checked first, so a pending save hides the stale-list note even when the list
        // is old.
        choice.hasPending -> tr(
            en = "Waiting to save. It saves when this phone has signal.",
            es = "Esperando para guardar. Se guarda cuando este teléfono tenga señal.",
            fr = "En attente d’enregistrement. Il sera enregistré lorsque ce téléphone aura du signal.",
            pt = "Aguardando para salvar. Será salvo quando este celular tiver sinal.",
            de = "Wartet auf Speichern. Wird gespeichert, sobald dieses Handy Empfang hat."
        )
        // A fresh list with nothing pending gives null, so no status line is shown.
        !listIsFresh -> tr(
            en = "Showing the last list this phone heard.",
            es = "Mostrando la última lista que recibió este teléfono.",
            fr = "Affichage de la dernière liste reçue par ce téléphone.",
            pt = "Mostrando a última lista que este celular recebeu.",
            de = "Zeigt die letzte Liste, die dieses Handy erhalten hat."
        )
        else -> null
    }

    /**
     * Why prints cannot be routed yet, or null when there is nothing
     * to note.
     */
    fun printToNote(eventOpen: Boolean, hasStations: Boolean): String? = when {
        // A closed event wins over everything else; hasStations only matters once an event is
        // open.
        !eventOpen -> tr(
            en = "Open an event to choose where its prints go.",
            es = "Abra un evento para elegir adónde van sus impresiones.",
            fr = "Ouvrez un événement pour choisir où vont ses impressions.",
            pt = "Abra um evento para escolher para onde vão as impressões.",
            de = "Öffnen Sie ein Event, um zu wählen, wohin die Abzüge gehen."
        )
        !hasStations -> tr(
            en = "No printers have checked in at this event yet. "
                + "Start SpotStation on a desktop with a printer and it will appear here.",
            es = "Ninguna impresora se ha conectado a este evento todavía. "
                + "Inicie SpotStation en una computadora con una impresora y aparecerá aquí.",
            fr = "Aucune imprimante ne s’est encore manifestée à cet événement. "
                + "Lancez SpotStation sur un ordinateur de bureau avec une imprimante et elle apparaîtra ici.",
            pt = "Nenhuma impressora se conectou a este evento ainda. "
                + "Inicie o SpotStation em um computador com uma impressora e ela aparecerá aqui.",
            de = "Bei diesem Event hat sich noch kein Drucker gemeldet. "
                + "Starten Sie SpotStation auf einem Desktop-Computer mit Drucker, dann erscheint er hier."
        )
        else -> null
    }

    /**
     * The health word shown next to a station's name.
     */
    fun health(station: PrintStation): String = when (station.health) {
        "healthy" -> tr(en = "Online", es = "En línea", fr = "En ligne", pt = "Online", de = "Online")
        "stale" -> tr(en = "Not heard from lately", es = "Sin señal reciente",
            fr = "Sans nouvelles récentes", pt = "Sem sinal recente", de = "Länger nicht gemeldet")
        else -> tr(en = "Offline", es = "Sin conexión", fr = "Hors ligne", pt = "Offline", de = "Offline")
    }

    /**
     * A note about work the backend is holding, or null when nothing
     * is held.
     */
    fun waitingLine(reply: PrintStationsReply?): String? {
        // A null reply or a null waiting count gives no line at all.
        val n = reply?.waiting ?: return null
        // A zero or negative count also gives no line, so only real held work is reported.
        if (n <= 0) return null
        // With no named destination the sentence still reads naturally, as "The station is
        // offline, ...".
        val target = target(reply) ?: tr(
            en = "The station", es = "La estación", fr = "La station", pt = "A estação", de = "Die Station")
        // The one form spells out 1 rather than using n; for n = 3 the other form reads "... is
        // offline, 3 prints waiting".
        return plural(n,
            one = tr(
                en = "$target is offline, 1 print waiting",
                es = "$target está sin conexión, 1 impresión en espera",
                fr = "$target est hors ligne, 1 impression en attente",
                pt = "$target está offline, 1 impressão aguardando",
                de = "$target ist offline, 1 Abzug wartet"
            ),
            other = tr(
                en = "$target is offline, $n prints waiting",
                es = "$target está sin conexión, $n impresiones en espera",
                fr = "$target est hors ligne, $n impressions en attente",
                pt = "$target está offline, $n impressões aguardando",
                de = "$target ist offline, $n Abzüge warten"
            ))
    }
}
