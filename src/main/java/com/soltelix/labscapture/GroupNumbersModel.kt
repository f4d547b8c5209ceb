package com.soltelix.labscapture

/**
 * Everything the TYPE NUMBERS screen says: its titles, its rows and the
 * counts line.
 *
 * The counts are only shown once both are known, so [countsLine] returns no
 * line at all until they have arrived.
 */
object GroupNumbersModel {

    /**
     * These are getters, not stored values. Each read calls tr again, so the text follows the
     * language in use at that moment.
     */
    val ADDED_WORD: String get() = GroupWords.NUMBER_ADDED

    val TITLE: String get() = tr(
        en = "Type numbers", es = "Escribir números", fr = "Saisir des numéros",
        pt = "Digitar números", de = "Nummern eingeben",
    )

    /** Shown while the counts are not known. */
    val COUNTS_OFFLINE: String get() = tr(
        en = "Counts appear when you are online",
        es = "Los conteos aparecen cuando hay conexión",
        fr = "Les totaux s’affichent lorsque vous êtes en ligne",
        pt = "As contagens aparecem quando você está online",
        de = "Die Zahlen erscheinen, sobald Sie online sind",
    )

    val ASKED_LINE: String get() = ManualShareWords.ASKED_LINE

    /** The two channels a number goes by. */
    val CHANNEL_PHONE: String get() = DuringEventCopy.TEXT
    val CHANNEL_EMAIL: String get() = DuringEventCopy.EMAIL

    /** Turns a recipient record into the row the volunteer reads. */
    fun row(r: GroupRecipientRow): GroupNumberRow = when (r.state) {
        // The three states map one-to-one to the three tones. Because this when is used as an
        // expression, a new State value will not compile until it is handled here.
        GroupRecipientRow.State.WAITING -> GroupNumberRow(
            r.id, r.destination, GroupWords.WAITING_TO_SEND, GroupNumberRow.Tone.WAITING,
        )
        GroupRecipientRow.State.ADDED -> GroupNumberRow(
            r.id, r.destination, ADDED_WORD, GroupNumberRow.Tone.ADDED,
        )
        // A refusal reason stored on the record is shown when there is one. Without it, a generic
        // recipient refusal is shown.
        GroupRecipientRow.State.REFUSED -> GroupNumberRow(
            r.id, r.destination,
            r.text ?: GroupWords.refusal(GroupAction.RECIPIENT, 0, ""),
            GroupNumberRow.Tone.PROBLEM,
        )
    }

    /** The rows of one group, oldest first. */
    fun rows(records: List<GroupRecipientRow>, groupId: String): List<GroupNumberRow> =
        records
            .filter { GroupQueueRules.sameId(it.groupId, groupId) }
            .sortedBy { it.createdAtMillis }
            .map { row(it) }

    /** Ids of the rows that were refused. */
    fun refusedIds(rows: List<GroupNumberRow>): List<String> =
        rows.filter { it.tone == GroupNumberRow.Tone.PROBLEM }.map { it.id }

    /**
     * All three must hold: a destination is present, the person was asked, and nothing is in
     * progress. An empty string is not null, so it passes this check.
     */
    fun canSend(destination: String?, asked: Boolean, busy: Boolean): Boolean =
        destination != null && asked && !busy

    /**
     * "42 people signed up, 40 links sent", or null when either count is
     * unknown.
     */
    fun countsLine(recipients: Int?, sent: Int?): String? {
        // Zero is a known count and still produces a line. Only null hides the line, which leaves
        // room for COUNTS_OFFLINE.
        if (recipients == null || sent == null) return null
        // Negative counts show as zero.
        val r = maxOf(0, recipients)
        val s = maxOf(0, sent)
        val people = plural(
            n = recipients,
            one = tr(
                en = "1 person signed up", es = "1 persona registrada",
                fr = "1 personne inscrite", pt = "1 pessoa cadastrada",
                de = "1 Person angemeldet",
            ),
            other = tr(
                en = "$r people signed up", es = "$r personas registradas",
                fr = "$r personnes inscrites", pt = "$r pessoas cadastradas",
                de = "$r Personen angemeldet",
            ),
        )
        val links = plural(
            n = sent,
            one = tr(
                en = "1 link sent", es = "1 enlace enviado",
                fr = "1 lien envoyé", pt = "1 link enviado",
                de = "1 Link gesendet",
            ),
            other = tr(
                en = "$s links sent", es = "$s enlaces enviados",
                fr = "$s liens envoyés", pt = "$s links enviados",
                de = "$s Links gesendet",
            ),
        )
        // For example, recipients = 42 and sent = 40 give "42 people signed up, 40 links sent".
        return "$people, $links"
    }

    /** The page's job in one sentence. */
    fun intro(groupName: String): String = tr(
        en = "Type a phone number or an email address to send $groupName's photos to someone who cannot scan the code.",
        es = "Escriba un número de teléfono o un correo electrónico para enviar las fotos de $groupName a quien no pueda escanear el código.",
        fr = "Saisissez un numéro de téléphone ou une adresse courriel pour envoyer les photos de $groupName à une personne qui ne peut pas numériser le code.",
        pt = "Digite um número de celular ou um e-mail para enviar as fotos de $groupName a quem não consegue escanear o código.",
        de = "Geben Sie eine Telefonnummer oder E-Mail-Adresse ein, um die Fotos von $groupName an jemanden zu senden, der den Code nicht scannen kann.",
    )

    /** Above the rows: "Numbers added to <group>". */
    fun listTitle(groupName: String): String = tr(
        en = "Numbers added to $groupName", es = "Números agregados a $groupName",
        fr = "Numéros ajoutés à $groupName", pt = "Números adicionados a $groupName",
        de = "Nummern zu $groupName hinzugefügt",
    )
}
