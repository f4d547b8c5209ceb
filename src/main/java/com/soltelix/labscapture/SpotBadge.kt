package com.soltelix.labscapture

/**
 * The wording of the capture screen's pending-spot badge.
 */
object SpotBadge {
    /** The label on the badge. */
    fun pendingLabel(pending: Int): String = "$pending…"

    /** Read aloud by TalkBack in place of the number alone. */
    fun pendingDescription(pending: Int): String = plural(
        pending,
        tr(
            "1 spot waiting for the server",
            "1 identificación en espera del servidor",
            "1 identification en attente du serveur",
            "1 identificação aguardando o servidor",
            "1 Zuordnung wartet auf den Server",
        ),
        tr(
            "$pending spots waiting for the server",
            "$pending identificaciones en espera del servidor",
            "$pending identifications en attente du serveur",
            "$pending identificações aguardando o servidor",
            "$pending Zuordnungen warten auf den Server",
        ),
    )
}
