package com.soltelix.labscapture

/**
 * The destructive-move confirmation's wording.
 */
object MoveSpotWords {

    /**
     * Every tr call lists its languages in this same order.
     */
    fun title(destination: String) = tr(
        "Move this photo to ${mask(destination)}?",
        "¿Mover esta foto a ${mask(destination)}?",
        "Déplacer cette photo vers ${mask(destination)}?",
        "Mover esta foto para ${mask(destination)}?",
        "Dieses Foto zu ${mask(destination)} verschieben?",
    )

    /**
     * Names the guest, never the destination. When there is no name the copy is anonymous — it
     * still states the consequence.
     */
    fun text(displayName: String?) = (displayName?.trim()?.ifEmpty { null } ?: FALLBACK_NAME).let { who ->
        tr(
            "$who will no longer get this photo.",
            "$who ya no recibirá esta foto.",
            "$who ne recevra plus cette photo.",
            "$who não receberá mais esta foto.",
            "$who erhält dieses Foto nicht mehr.",
        )
    }

    /** Used only when no name of the guest is known. */
    val FALLBACK_NAME get() = tr(
        "The guest it is spotted to",
        "El invitado identificado actualmente",
        "L’invité actuellement identifié",
        "O convidado identificado no momento",
        "Der aktuell zugeordnete Gast",
    )

    /**
     * Enough to recognise, not enough to read over a shoulder. Works on the formatted form and
     * falls back to the trimmed input when it cannot be formatted.
     */
    fun mask(destination: String): String {
        // Input that cannot be formatted is returned only trimmed, not masked.
        val f = ContactInput.any(destination) ?: return destination.trim()
        // An address keeps its first character and everything from '@'. A '+' number keeps three
        // leading and four trailing characters, e.g. "+12345678901" becomes "+12•••8901". Other
        // numbers keep the first three and last four digits.
        return when {
            "@" in f -> "${f.take(1)}•••${f.substring(f.indexOf('@'))}"
            f.startsWith("+") -> "${f.take(3)}•••${f.takeLast(4)}"
            else -> f.filter { it.isDigit() }.let { "${it.take(3)}-•••-${it.takeLast(4)}" }
        }
    }
}
