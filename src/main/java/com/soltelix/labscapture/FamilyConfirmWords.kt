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
            FamilyRosterState.Loading, FamilyRosterState.NewNumber -> newNumberTitle(destination, count)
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

    fun confirmButton(count: Int): String = plural(
        count,
        tr("Spot 1 person", "Identificar a 1 persona", "Identifier 1 personne", "Identificar 1 pessoa", "1 Person zuordnen"),
        tr("Spot $count people", "Identificar a $count personas", "Identifier $count personnes", "Identificar $count pessoas", "$count Personen zuordnen"),
    )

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
        val who = maskedDestination?.trim()?.takeIf { it.isNotEmpty() }
            ?: (displayName?.trim()?.takeIf { it.isNotEmpty() } ?: tr("another guest", "otro invitado", "un autre invité", "outro convidado", "einem anderen Gast"))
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
        val who = excludedMaskedDestination?.trim()?.takeIf { it.isNotEmpty() }
            ?: (excludedDisplayName?.trim()?.takeIf { it.isNotEmpty() } ?: "the guest it is spotted to")
        val leftWord = if (excludedCount == 1) "person" else "people"
        return "$confirmedCount ${people(confirmedCount)} will be spotted, $excludedCount $leftWord left with $who"
    }

    /** Masked form of a destination. */
    fun mask(destination: String) = MoveSpotWords.mask(destination)

    /**
     * One line that says how many faces were not matched on the photo.
     * Null when there are no unmatched faces.
     */
    fun unmatchedSentence(count: Int): String? =
        if (count <= 0) null
        else "$count ${if (count == 1) "face" else "faces"} could not be matched on this photo and will not be spotted."

    private fun people(count: Int) = if (count == 1) "person" else "people"
}
