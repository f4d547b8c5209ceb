package com.soltelix.labscapture

/**
 * EN/ES/FR/PT/DE wording for the family confirmation.
 */
object FamilyConfirmWords {

    /** The largest size of a single family. */
    const val FAMILY_MAX_SIZE = 6

    /**
     * Title strategies:
     * - [FamilyRosterState.Loading] / [FamilyRosterState.NewNumber] -> "Spot N people to …?"
     * - [FamilyRosterState.Offline] -> "Same family as …?"
     * - [FamilyRosterState.KnownFamily] with room -> "Same family as …?"
     * - [FamilyRosterState.KnownFamily] when full -> [familyFullTitle]
     */
    fun title(destination: String, state: FamilyRosterState, count: Int): String =
        when (state) {
            // While the roster is still loading, the title uses the new-number wording with the
            // face count, so no family size or fullness is named yet.
            FamilyRosterState.Loading, FamilyRosterState.NewNumber -> newNumberTitle(destination, count)
            // Offline uses the same-family wording. Only a KnownFamily carries the full flag, so
            // the full title never shows here.
            FamilyRosterState.Offline -> sameFamilyTitle(destination)
            is FamilyRosterState.KnownFamily -> if (state.full) familyFullTitle(destination) else sameFamilyTitle(destination)
        }

    /** Title for a number without a family; names no family size. */
    fun newNumberTitle(destination: String, count: Int): String = plural(
        count,
        tr("Spot 1 person to ${mask(destination)}?", "¿Identificar a 1 persona con ${mask(destination)}?", "Identifier 1 personne avec ${mask(destination)}?", "Identificar 1 pessoa com ${mask(destination)}?", "1 Person ${mask(destination)} zuordnen?"),
        tr("Spot $count people to ${mask(destination)}?", "¿Identificar a $count personas con ${mask(destination)}?", "Identifier $count personnes avec ${mask(destination)}?", "Identificar $count pessoas com ${mask(destination)}?", "$count Personen ${mask(destination)} zuordnen?"),
    )

    /** "Same family as …?" */
    fun sameFamilyTitle(destination: String): String =
        tr("Same family as ${mask(destination)}?", "¿Misma familia que ${mask(destination)}?", "Même famille que ${mask(destination)}?", "Mesma família que ${mask(destination)}?", "Dieselbe Familie wie ${mask(destination)}?")

    /** Title for a known family that is already full. */
    fun familyFullTitle(destination: String): String =
        tr("${mask(destination)} already has $FAMILY_MAX_SIZE people. Pick who each face is.",
           "${mask(destination)} ya tiene $FAMILY_MAX_SIZE personas. Elija quién es cada rostro.",
           "${mask(destination)} compte déjà $FAMILY_MAX_SIZE personnes. Choisissez qui est chaque visage.",
           "${mask(destination)} já tem $FAMILY_MAX_SIZE pessoas. Escolha quem é cada rosto.",
           "${mask(destination)} hat bereits $FAMILY_MAX_SIZE Personen. Wählen Sie, wer jedes Gesicht ist.")

    /**
     * Uses the same count and wording as newNumberTitle, so the button agrees with the title for
     * the same selection.
     */
    fun confirmButton(count: Int): String = plural(
        count,
        tr("Spot 1 person", "Identificar a 1 persona", "Identifier 1 personne", "Identificar 1 pessoa", "1 Person zuordnen"),
        tr("Spot $count people", "Identificar a $count personas", "Identifier $count personnes", "Identificar $count pessoas", "$count Personen zuordnen"),
    )

    /**
     * These labels are getters, not stored values. Each read calls tr again, so the text is never
     * fixed when the object is first initialised.
     */
    val BACK: String get() = tr("Back", "Atrás", "Retour", "Voltar", "Zurück")
    /** Label for saving a face as a new person. */
    val SOMEONE_NEW: String get() = tr("Someone new", "Alguien nuevo", "Nouvelle personne", "Alguém novo", "Jemand Neues")
    /** Label for leaving a face to be sorted later. */
    val NOT_SURE_LATER: String get() = tr("Not sure, sort later", "No estoy seguro, ordenar después", "Pas sûr, trier plus tard", "Não tenho certeza, organizar depois", "Unsicher, später sortieren")
    val NEW_LABEL: String get() = tr("New", "Nuevo", "Nouveau", "Novo", "Neu")
    val WHO_IS_THIS: String get() = tr("Who is this?", "¿Quién es?", "Qui est-ce?", "Quem é?", "Wer ist das?")

    /** Note shown for a number that has no family yet. */
    val NEW_NUMBER_NOTE: String get() = tr(
        "This number has no family yet. Every face here is saved as new.",
        "Este número aún no tiene familia. Cada rostro aquí se guarda como nuevo.",
        "Ce numéro n’a pas encore de famille. Chaque visage ici est enregistré comme nouveau.",
        "Este número ainda não tem família. Cada rosto aqui é salvo como novo.",
        "Diese Nummer hat noch keine Familie. Jedes Gesicht hier wird als neu gespeichert.",
    )

    /** Label for a face that is already in this family. */
    val ALREADY_IN_FAMILY: String get() = tr("Already in this family", "Ya está en esta familia", "Déjà dans cette famille", "Já está nesta família", "Bereits in dieser Familie")

    /** Why a face can't be added to a full family. */
    fun familyFullReason(destination: String): String =
        tr("${mask(destination)} already has $FAMILY_MAX_SIZE people.", "${mask(destination)} ya tiene $FAMILY_MAX_SIZE personas.", "${mask(destination)} compte déjà $FAMILY_MAX_SIZE personnes.", "${mask(destination)} já tem $FAMILY_MAX_SIZE pessoas.", "${mask(destination)} hat bereits $FAMILY_MAX_SIZE Personen.")

    /**
     * The already-spotted row. Names the masked destination when given, otherwise
     * the display name, otherwise "another guest".
     */
    fun alreadySpottedRow(displayName: String?, maskedDestination: String? = null): String {
        // The order is masked destination, then display name, then a fallback phrase. Null, empty
        // and whitespace-only values all count as missing. maskedDestination is used as given and
        // is not passed through mask.
        val who = maskedDestination?.trim()?.takeIf { it.isNotEmpty() }
            ?: (displayName?.trim()?.takeIf { it.isNotEmpty() } ?: tr("another guest", "otro invitado", "un autre invité", "outro convidado", "einem anderen Gast"))
        // The German fallback "einem anderen Gast" is in the dative case so that it fits between
        // "Bereits" and "zugeordnet".
        return tr(
            "Already spotted to $who. Move it to this family?",
            "Ya está identificado como $who. ¿Mover la identificación a esta familia?",
            "Déjà identifié comme $who. Déplacer l’identification vers cette famille?",
            "Já identificado como $who. Mover a identificação para esta família?",
            "Bereits $who zugeordnet. Zuordnung in diese Familie verschieben?",
        )
    }

    /** Summary when some faces are excluded: "3 people will be spotted, 1 person left with …". */
    fun summaryLine(confirmedCount: Int, excludedCount: Int, excludedDisplayName: String?, excludedMaskedDestination: String? = null): String {
        // This follows the same order and blank handling as alreadySpottedRow, but uses a
        // different fallback phrase.
        val who = excludedMaskedDestination?.trim()?.takeIf { it.isNotEmpty() }
            ?: (excludedDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: tr("the guest it is spotted to", "el invitado al que está identificado", "l’invité auquel il est identifié", "o convidado ao qual está identificado", "dem Gast, dem es zugeordnet ist"))
        // The confirmed count is passed to plural for its wording; zero is not treated specially
        // here.
        val spottedPart = plural(
            confirmedCount,
            tr("1 person will be spotted", "Se identificará a 1 persona", "1 personne sera identifiée", "1 pessoa será identificada", "1 Person wird zugeordnet"),
            tr("$confirmedCount people will be spotted", "Se identificará a $confirmedCount personas", "$confirmedCount personnes seront identifiées", "$confirmedCount pessoas serão identificadas", "$confirmedCount Personen werden zugeordnet"),
        )
        // The left part is always built, even when excludedCount is 0. Callers decide whether a
        // summary is shown at all.
        val leftPart = plural(
            excludedCount,
            tr("1 person left with $who", "1 persona queda con $who", "1 personne reste avec $who", "1 pessoa fica com $who", "1 Person bleibt bei $who"),
            tr("$excludedCount people left with $who", "$excludedCount personas quedan con $who", "$excludedCount personnes restent avec $who", "$excludedCount pessoas ficam com $who", "$excludedCount Personen bleiben bei $who"),
        )
        // The two parts are joined with a comma in every language. Each part must therefore read
        // as a full clause on its own.
        return "$spottedPart, $leftPart"
    }

    /** Masked form of a destination. */
    fun mask(destination: String) = MoveSpotWords.mask(destination)

    /**
     * One line that says how many faces were not matched on the photo.
     * Null when there are no unmatched faces.
     */
    fun unmatchedSentence(count: Int): String? =
        if (count <= 0) null
        else plural(
            count,
            tr("1 face could not be matched on this photo and will not be spotted.", "No se pudo reconocer 1 rostro en esta foto y no se identificará.", "1 visage n’a pas pu être reconnu sur cette photo et ne sera pas identifié.", "1 rosto não pôde ser reconhecido nesta foto e não será identificado.", "1 Gesicht konnte auf diesem Foto nicht erkannt werden und wird nicht zugeordnet."),
            tr("$count faces could not be matched on this photo and will not be spotted.", "No se pudieron reconocer $count rostros en esta foto y no se identificarán.", "$count visages n’ont pas pu être reconnus sur cette photo et ne seront pas identifiés.", "$count rostos não puderam ser reconhecidos nesta foto e não serão identificados.", "$count Gesichter konnten auf diesem Foto nicht erkannt werden und werden nicht zugeordnet."),
        )
}
