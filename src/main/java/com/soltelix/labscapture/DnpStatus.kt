package com.soltelix.labscapture

/**
 * Translates the DNP status code into something a photographer reads.
 *
 * It has to speak plainly: "PAPER_END" tells you nothing in the middle of an event.
 *
 * Rules of the road in this file:
 *   - No jargon. The operator is holding the printer; we say what to do with it.
 *   - A raw code is shown only in the fallback messages, alongside words an
 *     operator can act on.
 *   - One place for the wording, in all five languages, so it cannot drift.
 *
 * This file knows nothing about the phone, USB, or the UI. It is pure: code in,
 * words out.
 */
object DnpStatus {

    /**
     * 0 and 1 are the only codes with a group of their own. Every other value is grouped by
     * numeric range in group().
     */
    const val IDLE = 0
    const val PRINTING = 1

    // The codes we translate. Anything else falls through to a generic
    // message built from the numeric group.
    const val COOLING_HEAD = 500
    /**
     * 500, 510 and 900 fall in 2..999, so group() puts them in WAITING. Their own wording and
     * advice are still picked by exact value first.
     */
    const val COOLING_PAPER_MOTOR = 510
    const val STANDBY = 900
    /**
     * COVER_OPEN to DATA_ERROR lie in 1000..1999, which group() calls FIXABLE. USB_POWER_ERROR to
     * SYSTEM_ERROR are 2000 or above, which it calls HARDWARE. A new code given no wording of its
     * own gets the fallback for the range it lands in.
     */
    const val COVER_OPEN = 1000
    const val NO_SCRAP_BOX = 1010
    const val PAPER_END = 1100
    const val RIBBON_END = 1200
    const val JAM = 1300
    const val RIBBON_ERROR = 1400
    const val PAPER_DEFINITION_ERROR = 1500
    const val DATA_ERROR = 1600
    const val USB_POWER_ERROR = 2010
    const val CUTTER_ERROR = 2300
    const val SYSTEM_ERROR = 3000

    /** Broad buckets, used for the fallback when we have no specific wording. */
    enum class Group { IDLE, PRINTING, WAITING, FIXABLE, HARDWARE, UNKNOWN }

    /**
     * The ranges do not overlap, so the branch order changes no result. Negative codes match none
     * of them and end up UNKNOWN. Examples: 1234 is FIXABLE, 2500 is HARDWARE and -1 is UNKNOWN.
     */
    fun group(code: Int): Group = when {
        code == IDLE -> Group.IDLE
        code == PRINTING -> Group.PRINTING
        // The range starts at 2 so that IDLE and PRINTING never count as WAITING.
        code in 2..999 -> Group.WAITING      // warming up / cooling / busy
        code in 1000..1999 -> Group.FIXABLE  // operator can clear this
        // There is no upper bound, so any code from 2000 up, however large, is HARDWARE.
        code >= 2000 -> Group.HARDWARE       // needs service
        else -> Group.UNKNOWN
    }

    /**
     * The headline. Short, concrete, says which part the operator sees.
     * Only the generic fallbacks include the numeric code.
     */
    fun words(code: Int): String = when (code) {
        // Every tr call here passes English first, then Spanish, French, Portuguese and German.
        IDLE -> tr(
            "Ready",
            "Lista", "Prête", "Pronta", "Bereit"
        )
        PRINTING -> tr(
            "Printing",
            "Imprimiendo", "Impression en cours", "Imprimindo", "Druckt"
        )
        COVER_OPEN -> tr(
            "Cover open",
            "Tapa abierta", "Couvercle ouvert", "Tampa aberta", "Abdeckung offen"
        )
        PAPER_END -> tr(
            "Out of paper",
            "Sin papel", "Plus de papier", "Sem papel", "Papier leer"
        )
        RIBBON_END -> tr(
            "Out of ribbon",
            "Sin cinta", "Plus de ruban", "Sem fita", "Farbband leer"
        )
        NO_SCRAP_BOX -> tr(
            "Scrap box missing",
            "Falta la caja de desechos", "Bac de rebuts manquant",
            "Falta o coletor de resíduos", "Auffangbehälter fehlt"
        )
        JAM -> tr(
            "Paper jam",
            "Papel atascado", "Bourrage papier", "Papel atolado", "Papierstau"
        )
        RIBBON_ERROR -> tr(
            "Ribbon problem",
            "Problema con la cinta", "Problème de ruban", "Problema na fita", "Farbbandproblem"
        )
        PAPER_DEFINITION_ERROR -> tr(
            "Paper type does not match",
            "El tipo de papel no coincide", "Le type de papier ne correspond pas",
            "O tipo de papel não confere", "Papiertyp passt nicht"
        )
        DATA_ERROR -> tr(
            "The printer could not read the picture",
            "La impresora no pudo leer la imagen",
            "L’imprimante n’a pas pu lire l’image",
            "A impressora não conseguiu ler a imagem",
            "Der Drucker konnte das Bild nicht lesen"
        )
        USB_POWER_ERROR -> tr(
            "USB power problem",
            "Problema de alimentación USB", "Problème d’alimentation USB",
            "Problema de energia USB", "USB-Stromproblem"
        )
        CUTTER_ERROR -> tr(
            "Cutter problem",
            "Problema con la cortadora", "Problème de coupeuse",
            "Problema no cortador", "Problem mit dem Schneidwerk"
        )
        SYSTEM_ERROR -> tr(
            "Printer system error",
            "Error del sistema de la impresora", "Erreur système de l’imprimante",
            "Erro de sistema da impressora", "Systemfehler des Druckers"
        )
        STANDBY -> tr(
            "Waking up",
            "Reactivándose", "Réveil en cours", "Reativando", "Wird aktiviert"
        )
        COOLING_HEAD -> tr(
            "Cooling the print head",
            "Enfriando el cabezal de impresión", "Refroidissement de la tête d’impression",
            "Resfriando a cabeça de impressão", "Druckkopf kühlt ab"
        )
        COOLING_PAPER_MOTOR -> tr(
            "Cooling the paper motor",
            "Enfriando el motor del papel", "Refroidissement du moteur du papier",
            "Resfriando o motor do papel", "Papiermotor kühlt ab"
        )
        else -> when (group(code)) {
            // Unlisted waiting codes show no number, so 700 reads just "Busy".
            Group.WAITING -> tr("Busy", "Ocupada", "Occupée", "Ocupada", "Beschäftigt")
            // For example, an unlisted 1700 reads "Needs attention (code 1700)", with the word
            // "code" translated as well.
            Group.FIXABLE -> {
                val unfixed = tr(
                    "Needs attention",
                    "Requiere atención", "Attention requise", "Requer atenção", "Eingriff nötig"
                )
                // Keep the code available for tech support without making it the message.
                "$unfixed (${tr("code", "código", "code", "código", "Code")} $code)"
            }
            // For example, 2500 reads "Printer fault (code 2500)". The branch after this one is
            // reached only by negative codes, because 0 and 1 are matched by name above.
            Group.HARDWARE -> {
                val svc = tr(
                    "Printer fault",
                    "Falla de la impresora", "Panne de l’imprimante",
                    "Falha da impressora", "Druckerfehler"
                )
                "$svc (${tr("code", "código", "code", "código", "Code")} $code)"
            }
            else -> tr(
                "Unknown status $code",
                "Estado desconocido: $code", "État inconnu : $code",
                "Status desconhecido: $code", "Unbekannter Status: $code"
            )
        }
    }

    /**
     * What the operator should actually do - or NULL if there is nothing to do.
     *
     * These say what is wrong and point at the likely place, rather than
     * restating the code.
     */
    fun advice(code: Int): String? = when (code) {
        // PRINTING is not listed here, but its group sends it to the null at the bottom, so it
        // also gets no advice.
        IDLE, COOLING_HEAD, COOLING_PAPER_MOTOR, STANDBY -> null
        COVER_OPEN -> tr(
            "Close the printer's cover.",
            "Cierre la tapa de la impresora.", "Fermez le couvercle de l’imprimante.",
            "Feche a tampa da impressora.", "Schließen Sie die Abdeckung des Druckers."
        )
        NO_SCRAP_BOX -> tr(
            "Put the scrap box back in.",
            "Vuelva a colocar la caja de desechos.", "Remettez le bac de rebuts en place.",
            "Recoloque o coletor de resíduos.", "Setzen Sie den Auffangbehälter wieder ein."
        )
        PAPER_END -> tr(
            "Load a new paper roll or tray.",
            "Cargue un rollo o una bandeja de papel nuevos.",
            "Chargez un nouveau rouleau ou un nouveau bac de papier.",
            "Coloque um novo rolo ou bandeja de papel.",
            "Legen Sie eine neue Papierrolle oder ein neues Fach ein."
        )
        RIBBON_END -> tr(
            "Load a new ribbon.",
            "Cargue una cinta nueva.", "Chargez un nouveau ruban.",
            "Coloque uma nova fita.", "Legen Sie ein neues Farbband ein."
        )
        JAM -> tr(
            "Clear the jam, then close the cover.",
            "Retire el papel atascado y cierre la tapa.",
            "Dégagez le papier coincé, puis fermez le couvercle.",
            "Retire o papel atolado e feche a tampa.",
            "Beseitigen Sie den Papierstau und schließen Sie dann die Abdeckung."
        )
        RIBBON_ERROR -> tr(
            "Check the ribbon is seated, then close the cover.",
            "Verifique que la cinta esté bien colocada y cierre la tapa.",
            "Vérifiez que le ruban est bien en place, puis fermez le couvercle.",
            "Confira se a fita está bem encaixada e feche a tampa.",
            "Prüfen Sie, ob das Farbband richtig sitzt, und schließen Sie dann die Abdeckung."
        )
        PAPER_DEFINITION_ERROR -> tr(
            "The paper and ribbon in the printer are not a matching pair.",
            "El papel y la cinta de la impresora no son un par compatible.",
            "Le papier et le ruban de l’imprimante ne forment pas une paire compatible.",
            "O papel e a fita da impressora não formam um par compatível.",
            "Papier und Farbband im Drucker passen nicht zusammen."
        )
        DATA_ERROR -> tr(
            "Turn the printer off and on, then try again.",
            "Apague y encienda la impresora e intente de nuevo.",
            "Éteignez puis rallumez l’imprimante, puis réessayez.",
            "Desligue e ligue a impressora e tente de novo.",
            "Schalten Sie den Drucker aus und wieder ein und versuchen Sie es dann erneut."
        )
        USB_POWER_ERROR -> tr(
            "Use a powered USB hub, or a different cable.",
            "Use un hub USB con alimentación propia u otro cable.",
            "Utilisez un concentrateur USB alimenté, ou un autre câble.",
            "Use um hub USB com alimentação própria ou outro cabo.",
            "Verwenden Sie einen USB-Hub mit eigener Stromversorgung oder ein anderes Kabel."
        )
        // These named faults get the power-cycle step without the service sentence that unlisted
        // hardware codes receive.
        CUTTER_ERROR, SYSTEM_ERROR -> tr(
            "Turn the printer off and on.",
            "Apague y encienda la impresora.", "Éteignez puis rallumez l’imprimante.",
            "Desligue e ligue a impressora.", "Schalten Sie den Drucker aus und wieder ein."
        )
        else -> when (group(code)) {
            // Unlisted codes in 1000..1999, such as 1700, point at the three parts an operator can
            // reach.
            Group.FIXABLE -> tr(
                "Check the printer's cover, paper and ribbon.",
                "Revise la tapa, el papel y la cinta de la impresora.",
                "Vérifiez le couvercle, le papier et le ruban de l’imprimante.",
                "Confira a tampa, o papel e a fita da impressora.",
                "Prüfen Sie Abdeckung, Papier und Farbband des Druckers."
            )
            // Unlisted codes of 2000 and up, such as 2500, get a power cycle first and a call for
            // service only if the fault returns.
            Group.HARDWARE -> tr(
                "Turn the printer off and on. If it comes back, it needs service.",
                "Apague y encienda la impresora. Si el problema vuelve, necesita servicio técnico.",
                "Éteignez puis rallumez l’imprimante. Si le problème revient, elle doit être réparée.",
                "Desligue e ligue a impressora. Se o problema voltar, ela precisa de assistência técnica.",
                "Schalten Sie den Drucker aus und wieder ein. Wenn der Fehler wiederkommt, muss er gewartet werden."
            )
            // Warming up, printing, and unknown codes: there really is nothing the
            // operator can do, so we do not invent an instruction.
            else -> null
        }
    }
}
