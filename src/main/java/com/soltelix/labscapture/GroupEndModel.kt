package com.soltelix.labscapture

/**
 * The words and rules of the End screen, as data and pure functions. The screen renders
 * exactly these.
 */
data class GroupEndModel(
    val name: String,
    val photoCount: Int,
    val code: String?,
    val codePrefix: String?,
) {
    /** The upper-cased group name and its count, joined by a middle dot. */
    val heading: String get() = name.uppercase() + " \u00b7 " + GroupNames.countText(photoCount)

    /** What TalkBack says for the heading: the name and the same count text, without the dot. */
    val spokenHeading: String get() = "$name, " + GroupNames.countText(photoCount)

    /** The code with its prefix, "PREFIX CODE"; null when either part is missing or blank. */
    val spokenCode: String? get() {
        // Trimming makes whitespace-only parts count as missing. For example, prefix "AB" and code
        // " 42 " give "AB 42".
        val prefix = codePrefix?.trim().orEmpty()
        val code = code?.trim().orEmpty()
        // A code without a prefix is treated as no code, so the band shows the offline note.
        return if (prefix.isNotEmpty() && code.isNotEmpty()) "$prefix $code" else null
    }

    /** What the code band shows: the code, or the offline note when there is none. */
    val codeLine: String get() = spokenCode ?: CODE_OFFLINE_NOTE

    /**
     * Derived from spokenCode so the band's state and its text always agree.
     */
    val showsCode: Boolean get() = spokenCode != null

    /** The QR's accessibility label. */
    val qrLabel: String get() = tr(
        "Sign-up code for $name",
        "Código de registro para $name",
        "Code d\u2019inscription pour $name",
        "Código de cadastro para $name",
        "Anmeldecode für $name",
    )

    /** What reading the code band says; null when there is no code. */
    val spokenCodeLabel: String? get() = spokenCode?.let { code ->
        tr(
            "Code, $code",
            "Código, $code",
            "Code, $code",
            "Código, $code",
            "Code, $code",
        )
    }

    override fun toString() = "GroupEndModel(name=$name, photoCount=$photoCount, code=$code, codePrefix=$codePrefix)"

    companion object {
        /**
         * Matches only the start of the English gapExplain sentences; the translations begin
         * differently.
         */
        const val GAP_SPLITS_PREFIX = "Splitting moves "

        /**
         * A getter rather than a stored value, so tr runs on every read instead of once when the
         * class loads.
         */
        val CODE_OFFLINE_NOTE: String get() = tr(
            "Code appears when you are online",
            "El código aparece cuando hay conexión",
            "Le code s\u2019affiche lorsque vous êtes en ligne",
            "O código aparece quando você está online",
            "Der Code erscheint, sobald Sie online sind",
        )

        /** Why the QR is not drawn. */
        val QR_MISSING: String get() = tr(
            "The code could not be drawn. Use the group code below, or Type numbers.",
            "No se pudo dibujar el código. Use el código del grupo de abajo, o Escribir números.",
            "Le code n\u2019a pas pu être affiché. Utilisez le code du groupe ci-dessous, ou Saisir des numéros.",
            "Não foi possível desenhar o código. Use o código do grupo abaixo ou Digitar números.",
            "Der Code konnte nicht angezeigt werden. Verwenden Sie den Gruppencode unten oder Nummern eingeben.",
        )

        /** The QR is offered only for a non-empty token the server did not refuse. */
        fun qrAvailable(token: String, openRefused: Boolean): Boolean = token.isNotEmpty() && !openRefused

        /** The cover photo: the earliest row with a capture time, else the first row. */
        fun coverId(rows: List<GroupRollRow>): String? =
            rows.filter { it.shotAtMillis != null }
                .minByOrNull { it.shotAtMillis!! }?.id ?: rows.firstOrNull()?.id

        /** The string the QR encodes; null when the QR is unavailable or there is no base URL. */
        fun qrString(info: GroupEndInfo, openRefused: Boolean, base: String?): String? =
            if (qrAvailable(info.token, openRefused)) base?.let { GroupQr.url(it, info.token, info.eventId) } else null

        /** Explains how many photos after the gap a split moves into a group of their own. */
        fun gapExplain(gap: GroupGaps.Gap): String {
            // n is the number of photos after the gap. The first text is the one-photo wording,
            // and the second carries n.
            val n = gap.idsAfter.size
            return plural(
                n,
                tr(
                    "Splitting moves 1 photo after the gap into a group of their own.",
                    "Dividir pasa 1 foto posterior a la pausa a un grupo propio.",
                    "Diviser déplace 1 photo après la pause dans un groupe distinct.",
                    "Dividir move 1 foto depois da pausa para um grupo próprio.",
                    "Teilen verschiebt 1 Foto nach der Pause in eine eigene Gruppe.",
                ),
                tr(
                    "Splitting moves $n photos after the gap into a group of their own.",
                    "Dividir pasa $n fotos posteriores a la pausa a un grupo propio.",
                    "Diviser déplace $n photos après la pause dans un groupe distinct.",
                    "Dividir move $n fotos depois da pausa para um grupo próprio.",
                    "Teilen verschiebt $n Fotos nach der Pause in eine eigene Gruppe.",
                ),
            )
        }
    }
}
