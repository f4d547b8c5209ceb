/*
 * Keeps the rules and the five-language wording for the group detail page. A split is planned in
 * three steps: ordered sorts rows by shot time, splitIds cuts from the first selected photo to the
 * end, and splitProblem checks that list and returns a message, or null when the split may go
 * ahead. Every text member passes one wording per language to tr, and count-dependent lines also
 * go through plural with a one and an other form. Properties are getters, so their text is built
 * on each read rather than stored.
 */
package com.soltelix.labscapture

/**
 * Ordering, split rules and the wording shown on the group detail page.
 */
object GroupDetailModel {

    // ── Moving photos ─────────────────────────────────────────────────────

    fun splitProblem(rows: List<GroupRollRow>, selected: Set<String>): String? {
        // Recomputes the split list instead of taking it as input, so the message matches what
        // splitIds would move.
        val ids = splitIds(rows, selected)
        return when {
            ids.isEmpty() -> PICK_FIRST
            // The list is a tail of the ordered rows, so it reaches rows.size only when the first
            // photo in shot order is selected. For example, 3 rows with the earliest one selected
            // give 3 ids, and the split is refused.
            ids.size >= rows.size -> WOULD_MOVE_ALL
            else -> null
        }
    }

    /** In shot order: the first chosen photo through the end. */
    fun splitIds(rows: List<GroupRollRow>, selected: Set<String>): List<String> {
        // Selection is judged in shot order, not list order: rows timed 300, 100, 200 become 100,
        // 200, 300.
        val ordered = ordered(rows)
        // Ids in selected that match no row are ignored, and the earliest matching row in shot
        // order is the cut point.
        val firstSelected = ordered.indexOfFirst { it.id in selected }
        // No row is selected, including when rows or selected is empty, so splitProblem answers
        // PICK_FIRST.
        if (firstSelected < 0) return emptyList()
        // Example: ordered ids B, C, A with A selected gives index 2 and the result [A]; with C
        // and A selected it gives [C, A].
        return ordered.drop(firstSelected).map { it.id }
    }

    /** Shot time first, undated rows last; ties keep their list order. */
    fun ordered(rows: List<GroupRollRow>): List<GroupRollRow> = rows
        .withIndex()
        .sortedWith(Comparator { a, b ->
            val singleA = a.value.shotAtMillis
            // The index from withIndex is the original list position, used to break ties so equal
            // or missing times keep input order.
            val singleB = b.value.shotAtMillis
            when {
                // Example: times [null, 50, 20, 50] sort to 20, then 50 from position 1, then 50
                // from position 3, then null.
                singleA != null && singleB != null ->
                    if (singleA != singleB) singleA.compareTo(singleB) else a.index.compareTo(b.index)
                singleA == null && singleB == null -> a.index.compareTo(b.index)
                // An undated row goes after any dated row; the else branch is the mirror case,
                // where only b is undated.
                singleA == null -> 1
                else -> -1
            }
        })
        .map { it.value }

    /**
     * The other wording clamps n with maxOf, so a negative count that reaches it shows as 0.
     */
    fun selectedLine(n: Int): String = plural(
        n,
        one = tr("1 photo selected", "1 foto seleccionada", "1 photo sélectionnée", "1 foto selecionada", "1 Foto ausgewählt"),
        other = tr("${maxOf(0, n)} photos selected", "${maxOf(0, n)} fotos seleccionadas", "${maxOf(0, n)} photos sélectionnées", "${maxOf(0, n)} fotos selecionadas", "${maxOf(0, n)} Fotos ausgewählt"),
    )

    // ── Cover ─────────────────────────────────────────────────────────────

    val PILE_COVER: String
        get() = tr("Photos with no group", "Fotos sin grupo", "Photos sans groupe", "Fotos sem grupo", "Fotos ohne Gruppe")

    fun spokenCover(name: String): String =
        tr("Cover photo of $name", "Foto de portada de $name", "Photo de couverture de $name", "Foto de capa de $name", "Titelfoto von $name")

    // ── Moving out ────────────────────────────────────────────────────────

    /** Only a move to the ungrouped photos asks first. */
    fun needsConfirmation(toUngrouped: Boolean): Boolean = toUngrouped

    fun moveOutQuestion(count: Int, groupName: String): String = plural(
        count,
        one = tr(
            "Move 1 photo out of $groupName? It will be removed from its link.",
            "¿Sacar 1 foto de $groupName? Se quitará de su enlace.",
            "Sortir 1 photo de $groupName? Elle sera retirée de son lien.",
            "Tirar 1 foto de $groupName? Ela será removida do link dele.",
            "1 Foto aus $groupName herausnehmen? Es wird aus dem Link entfernt.",
        ),
        other = tr(
            "Move $count photos out of $groupName? They will be removed from its link.",
            "¿Sacar $count fotos de $groupName? Se quitarán de su enlace.",
            "Sortir $count photos de $groupName? Elles seront retirées de son lien.",
            "Tirar $count fotos de $groupName? Elas serão removidas do link dele.",
            "$count Fotos aus $groupName herausnehmen? Sie werden aus dem Link entfernt.",
        ),
    )

    // ── Success lines ─────────────────────────────────────────────────────

    fun moveDone(count: Int, target: String): String = plural(
        count,
        one = tr("Moved 1 photo to $target.", "Se movió 1 foto a $target.", "1 photo déplacée vers $target.", "1 foto movida para $target.", "1 Foto nach $target verschoben."),
        other = tr("Moved $count photos to $target.", "Se movieron $count fotos a $target.", "$count photos déplacées vers $target.", "$count fotos movidas para $target.", "$count Fotos nach $target verschoben."),
    )

    /**
     * GroupNames.countText is evaluated once for each of the five wordings, since every argument
     * to tr is built before the call.
     */
    fun movingLine(count: Int, target: String): String =
        tr("Moving ${GroupNames.countText(count)} to $target", "Moviendo ${GroupNames.countText(count)} a $target", "Déplacement de ${GroupNames.countText(count)} vers $target", "Movendo ${GroupNames.countText(count)} para $target", "${GroupNames.countText(count)} werden nach $target verschoben")

    // ── Ownership facts ───────────────────────────────────────────────────

    /** Null when the server knows of no more photos than this phone holds. */
    fun othersNote(serverCount: Int?, localCount: Int): String? =
        if (serverCount != null && serverCount > localCount) {
            // Counts the photos the server knows beyond those held here. For example, serverCount
            // 5 and localCount 3 give 2, which takes the other wording.
            val others = serverCount - localCount
            plural(
                others,
                one = tr(
                    "1 photo here was taken on another phone. You can move only the photos this phone took.",
                    "1 foto de aquí se tomó en otro teléfono. Solo puede mover las fotos que tomó este teléfono.",
                    "1 photo de ce groupe a été prise sur un autre téléphone. Vous ne pouvez déplacer que les photos prises par ce téléphone.",
                    "1 foto deste grupo foi tirada em outro celular. Você só pode mover as fotos tiradas por este celular.",
                    "1 Foto dieser Gruppe wurde mit einem anderen Telefon aufgenommen. Sie können nur Fotos verschieben, die mit diesem Telefon aufgenommen wurden.",
                ),
                other = tr(
                    "$others photos here were taken on other phones. You can move only the photos this phone took.",
                    "$others fotos de aquí se tomaron en otros teléfonos. Solo puede mover las fotos que tomó este teléfono.",
                    "$others photos de ce groupe ont été prises sur d’autres téléphones. Vous ne pouvez déplacer que les photos prises par ce téléphone.",
                    "$others fotos deste grupo foram tiradas em outros celulares. Você só pode mover as fotos tiradas por este celular.",
                    "$others Fotos dieser Gruppe wurden mit anderen Telefonen aufgenommen. Sie können nur Fotos verschieben, die mit diesem Telefon aufgenommen wurden.",
                ),
            )
        } else {
            // Reached for a null serverCount or one not above localCount, such as 3 versus 3 or 2
            // versus 3.
            null
        }

    // ── Words ─────────────────────────────────────────────────────────────

    val NOTHING_UNGROUPED: String
        get() = tr("Nothing is waiting without a group.", "No hay nada en espera sin grupo.", "Aucune photo sans groupe en attente.", "Não há fotos aguardando sem grupo.", "Es warten keine Fotos ohne Gruppe.")
    /**
     * Returned by splitProblem when no ordered row is selected.
     */
    val PICK_FIRST: String
        get() = tr("Choose the first photo of the new group.", "Elija la primera foto del grupo nuevo.", "Choisissez la première photo du nouveau groupe.", "Escolha a primeira foto do novo grupo.", "Wählen Sie das erste Foto der neuen Gruppe.")
    /**
     * Returned by splitProblem when the split list would hold every row, which would leave the
     * source group empty.
     */
    val WOULD_MOVE_ALL: String
        get() = tr("That would move every photo. Choose a photo after the first one.", "Eso movería todas las fotos. Elija una foto posterior a la primera.", "Cela déplacerait toutes les photos. Choisissez une photo postérieure à la première.", "Isso moveria todas as fotos. Escolha uma foto depois da primeira.", "Damit würden alle Fotos verschoben. Wählen Sie ein Foto nach dem ersten.")
    val GROUP_NOT_FOUND_FOR_SPLIT: String
        get() = tr("This group could not be found on this phone, so it was not split.", "No se encontró este grupo en este teléfono, así que no se dividió.", "Ce groupe est introuvable sur ce téléphone, donc il n’a pas été divisé.", "Este grupo não foi encontrado neste celular, então não foi dividido.", "Diese Gruppe wurde auf diesem Telefon nicht gefunden, daher wurde sie nicht geteilt.")
    val NO_PHOTOS_ON_THIS_PHONE: String
        get() = tr("This phone holds none of this group's photos.", "Este teléfono no tiene ninguna foto de este grupo.", "Ce téléphone n’a aucune des photos de ce groupe.", "Este celular não tem nenhuma das fotos deste grupo.", "Dieses Telefon hat keines der Fotos dieser Gruppe.")
}
