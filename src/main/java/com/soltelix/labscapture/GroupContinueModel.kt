package com.soltelix.labscapture

/**
 * Resolving a group number into something openable, including groups started on another
 * phone. Pure and offline-safe: the server list is a parameter, and "the server list is
 * not available" is {@code null}, never conflated with "the server says it is not there".
 */
object GroupContinueModel {

    /**
     * Each of these is a getter, so tr is called on every read rather than once.
     */
    val MALFORMED get() = tr(
        "Type the group number, like 15 or B-2.",
        "Escriba el número del grupo, como 15 o B-2.",
        "Saisissez le numéro du groupe, par exemple 15 ou B-2.",
        "Digite o número do grupo, por exemplo 15 ou B-2.",
        "Geben Sie die Gruppennummer ein, zum Beispiel 15 oder B-2.",
    )

    val NEEDS_SIGNAL get() = tr(
        "Needs signal to find another phone's group.",
        "Necesita señal para encontrar el grupo de otro teléfono.",
        "Il faut du signal pour trouver le groupe d’un autre téléphone.",
        "É preciso ter sinal para encontrar o grupo de outro celular.",
        "Für die Gruppe eines anderen Telefons ist Empfang nötig.",
    )

    val PROMPT get() = tr(
        "Type the group number, like 15 or B-2.",
        "Escriba el número del grupo, como 15 o B-2.",
        "Saisissez le numéro du groupe, par exemple 15 ou B-2.",
        "Digite o número do grupo, por exemplo 15 ou B-2.",
        "Geben Sie die Gruppennummer ein, zum Beispiel 15 oder B-2.",
    )

    val INTRO get() = tr(
        "Type the number the group gives you. The photos you take next join that group.",
        "Escriba el número que le da el grupo. Las fotos que tome a continuación se unirán a ese grupo.",
        "Saisissez le numéro que vous donne le groupe. Les prochaines photos que vous prendrez se joindront à ce groupe.",
        "Digite o número que o grupo informa a você. As próximas fotos que você tirar vão se juntar a esse grupo.",
        "Geben Sie die Nummer ein, die die Gruppe Ihnen nennt. Die nächsten Fotos, die Sie aufnehmen, gehören dann zu dieser Gruppe.",
    )

    val FIELD_HINT get() = tr(
        "Group number, like 15 or B-2",
        "Número de grupo, como 15 o B-2",
        "Numéro du groupe, par exemple 15 ou B-2",
        "Número do grupo, por exemplo 15 ou B-2",
        "Gruppennummer, zum Beispiel 15 oder B-2",
    )

    val IS_THIS_THEM get() = tr(
        "Is this them?", "¿Es esta persona?", "Est-ce bien ce groupe?",
        "Este é o grupo?", "Ist das die Gruppe?")

    val COULD_NOT_CONTINUE get() = tr(
        "That group could not be continued.",
        "No se pudo continuar ese grupo.",
        "Impossible de reprendre ce groupe.",
        "Não foi possível continuar esse grupo.",
        "Diese Gruppe konnte nicht fortgesetzt werden.",
    )

    /**
     * A typed number to its display form: letters/case trimmed, digits unpadded, spaces
     * dropped. Null when it is not a group number.
     */
    fun normalize(raw: String): String? {
        // Spaces anywhere are dropped, so " b 02" becomes "B02" before parsing.
        val trimmed = raw.trim().uppercase().replace(" ", "")
        if (trimmed.isEmpty()) return null
        // Only an ASCII letter counts as a prefix. Any other first character stays in the digit
        // part and fails the digit check.
        val letter = trimmed.firstOrNull()?.takeIf { it.isLetter() && it.code < 128 }
        val digits = if (letter != null) trimmed.drop(1).let {
            if (it.startsWith("-")) it.drop(1) else it
        } else trimmed
        // At most four digits keeps the value within 1..9999, so toIntOrNull cannot overflow here.
        if (digits.isEmpty() || digits.length > 4 || digits.any { it !in '0'..'9' }) return null
        val n = digits.toIntOrNull() ?: return null
        if (n < 1) return null
        // Leading zeros are lost and the dash is restored: "b02" and "B-2" both give "B-2", "0007"
        // gives "7". "0" and "-5" give null.
        return if (letter != null) "$letter-$n" else n.toString()
    }

    /**
     * What to do once [input] has been typed, looked up on THIS phone first and then the
     * server list.
     */
    fun lookup(
        input: String,
        openGroupName: String?,
        local: List<GroupLocalInfo>,
        server: List<GroupListRow>?,
    ): Outcome {
        // A malformed number is reported before an open group is, so the first fix asked for is
        // the typing.
        val code = normalize(input) ?: return Outcome.Malformed
        if (openGroupName != null) {
            return Outcome.AlreadyOpen(
                tr(
                    "End $openGroupName first.",
                    "Termine $openGroupName primero.",
                    "Terminez d’abord $openGroupName.",
                    "Encerre $openGroupName primeiro.",
                    "Beenden Sie zuerst $openGroupName.",
                )
            )
        }

        // This phone first: works offline.
        val localMatch = local
            .filter { normalize(it.code ?: it.seqNo.toString()) == code }
            .sortedByDescending { it.startedAtMillis }
            .firstOrNull()
        if (localMatch != null) {
            // The server row only enriches a local match. A missing list or row still returns a
            // local Found, and any open flag is left to openElsewhereAtYes.
            val row = server?.firstOrNull { GroupQueueRules.sameId(it.id, localMatch.id) }
            return Outcome.Found(
                Match(
                    groupId = localMatch.id,
                    name = localMatch.name,
                    seqNo = localMatch.seqNo,
                    code = localMatch.code,
                    photoCount = maxOf(localMatch.photoCount, row?.photoCount ?: 0),
                    coverLocalId = localMatch.coverLocalId,
                    coverServerId = row?.coverPhotoId,
                    source = Match.Source.THIS_PHONE,
                )
            )
        }

        // Another phone's group. The server list has to be available, otherwise a miss
        // here would wrongly mean "no such group".
        if (server == null) return Outcome.NeedsSignal
        // Server rows match by code only, and the first matching row wins.
        val row = server.firstOrNull { normalize(it.code) == code }
            ?: return Outcome.NotFound(code)
        val name = GroupNames.groupName(row.code, row.seqNo)
        // A group open on the server cannot be taken over from here.
        return if (row.open) {
            Outcome.OpenElsewhere(name)
        } else {
            Outcome.Found(
                Match(
                    groupId = row.id,
                    name = name,
                    seqNo = row.seqNo,
                    code = row.code,
                    photoCount = row.photoCount,
                    coverLocalId = null,
                    coverServerId = row.coverPhotoId,
                    source = Match.Source.OTHER_PHONE,
                )
            )
        }
    }

    fun openOnAnotherPhone(name: String) = tr(
        "$name is open on another phone. Ask them to end it first.",
        "$name está abierto en otro teléfono. Pídales que lo terminen primero.",
        "$name est ouvert sur un autre téléphone. Demandez-leur de le terminer d’abord.",
        "$name está aberto em outro celular. Peça para encerrá-lo primeiro.",
        "$name ist auf einem anderen Telefon geöffnet. Bitten Sie darum, es zuerst zu beenden.",
    )

    /**
     * The verdict for a found group once it is confirmed. The server list drives the
     * "open elsewhere" check here; pass null and the check is skipped. Returns the
     * message to show, or null when the continue may proceed.
     *
     * [ownGroupCallsPending] keeps a match found on this phone continuable even while
     * the list calls it open.
     */
    fun openElsewhereAtYes(
        match: Match,
        server: List<GroupListRow>?,
        ownGroupCallsPending: Boolean,
    ): String? {
        // With no list, or no row for this group, the continue proceeds.
        val listed = server?.firstOrNull { GroupQueueRules.sameId(it.id, match.groupId) }
            ?: return null
        if (!listed.open) return null
        // This pass applies only to THIS_PHONE matches. An OTHER_PHONE match listed as open is
        // always refused.
        if (match.source == Match.Source.THIS_PHONE && ownGroupCallsPending) return null
        return openOnAnotherPhone(match.name)
    }

    fun endFirst(openName: String) = tr(
        "End $openName first.",
        "Termine $openName primero.",
        "Terminez d’abord $openName.",
        "Encerre $openName primeiro.",
        "Beenden Sie zuerst $openName.",
    )

    sealed class Outcome {
        data class Found(val match: Match) : Outcome()
        data class OpenElsewhere(val name: String) : Outcome()
        data class AlreadyOpen(val words: String) : Outcome()
        data class NotFound(val number: String) : Outcome()
        object NeedsSignal : Outcome()
        object Malformed : Outcome()

        // Null only for Found. Every other outcome carries text to show.
        val message: String?
            get() = when (this) {
                is Found -> null
                is OpenElsewhere -> tr(
                    "$name is open on another phone right now.",
                    "$name está abierto en otro teléfono ahora mismo.",
                    "$name est ouvert en ce moment sur un autre téléphone.",
                    "$name está aberto agora em outro celular.",
                    "$name ist gerade auf einem anderen Telefon geöffnet.",
                )
                is AlreadyOpen -> words
                is NotFound -> tr(
                    "No group $number found in this event.",
                    "No se encontró el grupo $number en este evento.",
                    "Le groupe $number est introuvable dans cet événement.",
                    "O grupo $number não foi encontrado neste evento.",
                    "Gruppe $number wurde in diesem Event nicht gefunden.",
                )
                is NeedsSignal -> NEEDS_SIGNAL
                is Malformed -> MALFORMED
            }
    }

    /** A group found to continue — on this phone or another one. */
    data class Match(
        val groupId: String,
        val name: String,
        val seqNo: Int,
        val code: String?,
        val photoCount: Int,
        val coverLocalId: String?,
        val coverServerId: String?,
        val source: Source,
    ) {
        enum class Source { THIS_PHONE, OTHER_PHONE }

        val line get() = "$name · ${GroupNames.countText(photoCount)}"
        val spokenCover get() = GroupDetailModel.spokenCover(name)
    }
}
