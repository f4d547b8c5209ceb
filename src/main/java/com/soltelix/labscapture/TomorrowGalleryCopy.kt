/*
 * Supplies the gallery screen's filter labels, counts, upload-status lines and quick-action menu
 * text, each built through tr from five variants in English, Spanish, French, Portuguese and
 * German order. Properties are getters, so their text is recomputed on every read, and functions
 * splice their count arguments into every variant. Two pieces of wording come from
 * TomorrowEventsLogic, notSentBit and toSpotBit, so the gallery matches the events screen there.
 * summary assembles the header line from a photo count plus optional spotted and to-spot parts.
 */
package com.soltelix.labscapture

// Strings for the new gallery design, resolved through tr() in the active language.
object TomorrowGalleryCopy {
    // Filter labels.

    val ALL get() = tr("All", "Todas", "Toutes", "Todas", "Alle")

    val SPOTTED get() = tr(
        "Spotted",
        "Identificadas",
        "Identifiées",
        "Identificadas",
        "Zugeordnet"
    )

    val HIGHLIGHTS get() = tr(
        "Highlights",
        "Destacadas",
        "En vedette",
        "Destaques",
        "Highlights"
    )

    val MINE get() = tr("Mine", "Mías", "Mes photos", "Minhas", "Meine")

    val EVERYONE get() = tr("Everyone", "Todos", "Tout le monde", "De todos", "Jeder")

    /**
     * The count follows the word in every language, unlike waiting, where it comes first.
     */
    fun problems(n: Int) =
        tr("Problems $n", "Problemas $n", "Problèmes $n", "Problemas $n", "Probleme $n")

    /**
     * Counted companion of the HIGHLIGHTS filter label, with the number placed after the word in
     * every language.
     */
    fun highlights(n: Int) =
        tr(
            "Highlights $n",
            "Destacadas $n",
            "En vedette $n",
            "Destaques $n",
            "Highlights $n"
        )

    // Same wording as the events screen uses.
    fun notSent(n: Int) = TomorrowEventsLogic.notSentBit(n)

    /**
     * A null count means no number is shown and gives the bare label. 0 is a real count and gives
     * "To spot 0", so callers that want the plain label must pass null.
     */
    fun toSpot(n: Int?) =
        if (n == null) {
            tr(
                "To spot",
                "Por identificar",
                "À identifier",
                "Para identificar",
                "Zuzuordnen"
            )
        } else {
            tr(
                "To spot $n",
                "Por identificar $n",
                "À identifier $n",
                "Para identificar $n",
                "Zuzuordnen $n"
            )
        }

    val ALL_GOOD get() = tr(
        "All good",
        "Todo bien",
        "Tout va bien",
        "Tudo certo",
        "Alles in Ordnung"
    )

    /**
     * The count leads in every language; waitingWeak keeps the same phrasing and appends the
     * weak-signal clause.
     */
    fun waiting(n: Int) =
        tr("$n waiting", "$n en espera", "$n en attente", "$n aguardando", "$n wartend")

    fun waitingWeak(n: Int) =
        tr(
            "$n waiting, weak signal",
            "$n en espera, señal débil",
            "$n en attente, signal faible",
            "$n aguardando, sinal fraco",
            "$n wartend, schwaches Signal"
        )

    val SEND_AGAIN
        get() =
            tr(
                "Send again",
                "Enviar de nuevo",
                "Renvoyer",
                "Enviar de novo",
                "Erneut senden"
            )

    val KEPT_ON_PHONE
        get() =
            tr(
                "Kept on this phone. Nothing is lost.",
                "Se conserva en este teléfono. No se pierde nada.",
                "Conservée sur ce téléphone. Rien n’est perdu.",
                "Mantida neste celular. Nada se perde.",
                "Auf diesem Handy gespeichert. Nichts geht verloren."
            )

    val SHEET_TITLE
        get() =
            tr(
                "This phone, right now",
                "Este teléfono, ahora mismo",
                "Ce téléphone, en ce moment",
                "Este celular, agora",
                "Dieses Handy, jetzt gerade"
            )

    val EVERYTHING_UP
        get() =
            tr(
                "Everything is on the server",
                "Todo está en el servidor",
                "Tout est sur le serveur",
                "Tudo está no servidor",
                "Alles ist auf dem Server"
            )

    /**
     * Both phrases are built through tr before plural receives n. The singular phrases write 1 out
     * as text instead of splicing in n.
     */
    fun notOnServer(n: Int) =
        plural(
            n,
            tr(
                "1 photo is not on the server",
                "1 foto no está en el servidor",
                "1 photo n’est pas sur le serveur",
                "1 foto não está no servidor",
                "1 Foto ist nicht auf dem Server"
            ),
            tr(
                "$n photos are not on the server",
                "$n fotos no están en el servidor",
                "$n photos ne sont pas sur le serveur",
                "$n fotos não estão no servidor",
                "$n Fotos sind nicht auf dem Server"
            )
        )

    val NOTHING_HERE
        get() =
            tr(
                "Nothing here. Every photo in this view is spotted.",
                "No hay nada aquí. Todas las fotos de esta vista están identificadas.",
                "Rien ici. Toutes les photos de cette vue sont identifiées.",
                "Nada aqui. Todas as fotos desta visualização estão identificadas.",
                "Hier gibt es nichts. Alle Fotos in dieser Ansicht sind zugeordnet."
            )

    val HINT
        get() =
            tr(
                "Press and hold a photo for quick actions. Tap Select, then drag across photos to pick several.",
                "Mantenga presionada una foto para ver acciones rápidas. Toque Seleccionar y arrastre sobre las fotos para elegir varias.",
                "Maintenez une photo enfoncée pour voir les actions rapides. Touchez Sélectionner, puis glissez sur les photos pour en choisir plusieurs.",
                "Mantenha uma foto pressionada para ver as ações rápidas. Toque em Selecionar e arraste sobre as fotos para escolher várias.",
                "Halten Sie ein Foto gedrückt, um Schnellaktionen zu sehen. Tippen Sie auf Auswählen und ziehen Sie über die Fotos, um mehrere zu wählen."
            )

    // The quick-actions menu.
    val SPOT_PEOPLE
        get() =
            tr(
                "Spot people",
                "Identificar personas",
                "Identifier des personnes",
                "Identificar pessoas",
                "Personen zuordnen"
            )

    // Highlighting a photo, and taking the highlight off again.
    val HIGHLIGHT
        get() =
            tr("Highlight", "Destacar", "Mettre en vedette", "Destacar", "Highlight")

    /**
     * Counterpart of HIGHLIGHT, with the same English and German word for a photo that is already
     * highlighted.
     */
    val REMOVE_HIGHLIGHT
        get() =
            tr(
                "Remove highlight",
                "Quitar destacada",
                "Retirer de la vedette",
                "Remover destaque",
                "Highlight entfernen"
            )

    val PRINT get() = tr("Print", "Imprimir", "Imprimer", "Imprimir", "Drucken")

    val SHARE
        get() =
            tr(
                "Share manually",
                "Compartir manualmente",
                "Partager manuellement",
                "Compartilhar manualmente",
                "Manuell teilen"
            )

    val DELETE
        get() =
            tr("Delete", "Eliminar", "Supprimer", "Excluir", "Löschen")

    // Photo count, then the spotted and to-spot counts when known, joined with " · ".
    fun summary(photos: Int, spotted: Int?, toSpot: Int?): String =
        buildList {
            // The photo count is added on every call, so the joined result is never empty. Its
            // singular wording writes 1 out as text, the same way notOnServer does.
            add(
                plural(
                    photos,
                    tr("1 photo", "1 foto", "1 photo", "1 foto", "1 Foto"),
                    tr("$photos photos", "$photos fotos", "$photos photos", "$photos fotos", "$photos Fotos")
                )
            )
            // Null leaves the spotted part out entirely, while 0 is still shown. The English and
            // German singular and plural phrases read the same, so only the other languages change
            // with the count.
            if (spotted != null) {
                add(
                    plural(
                        spotted,
                        tr(
                            "$spotted spotted",
                            "$spotted identificada",
                            "$spotted identifiée",
                            "$spotted identificada",
                            "$spotted zugeordnet"
                        ),
                        tr(
                            "$spotted spotted",
                            "$spotted identificadas",
                            "$spotted identifiées",
                            "$spotted identificadas",
                            "$spotted zugeordnet"
                        )
                    )
                )
            }
            // Uses the events screen's wording through toSpotBit rather than this object's toSpot.
            // For example, summary(12, 3, null) joins two parts with one " · ", summary(12, null,
            // null) returns the photo part alone with no separator, and summary(12, 3, 4) joins
            // three parts.
            if (toSpot != null) {
                add(TomorrowEventsLogic.toSpotBit(toSpot))
            }
        }.joinToString(" · ")
}
