package com.soltelix.labscapture

/**
 * Pure Highlight decision rules, Compose-free. Key scopes never collapse: a roll
 * item id may look like a server photo id, but the "roll:" / "photo:" prefixes
 * keep the keys separate.
 */
object HighlightRules {
    /**
     * Roll item "42" keys as "roll:42" and server photo "42" as "photo:42", so the two never
     * match.
     */
    fun rollKey(rollItemId: String): String = "roll:$rollItemId"
    fun serverKey(serverPhotoId: String): String = "photo:$serverPhotoId"

    /** Precedence: pending override > server answer > roll-known list > Unknown. */
    fun state(
        pending: Boolean?,
        confirmedByAnswer: Boolean?,
        serverListValue: Boolean?,
    ): HighlightState = when {
        // A pending value wins even when it is false. An unstar still in flight shows
        // Pending(false) although the server says true.
        pending != null -> HighlightState.Pending(pending)
        confirmedByAnswer != null -> HighlightState.Confirmed(confirmedByAnswer)
        // The list value counts only when no round-trip answer exists.
        serverListValue != null -> HighlightState.Confirmed(serverListValue)
        else -> HighlightState.Unknown
    }

    /**
     * The inline line shown for a failed star write; [on] tells whether the write
     * tried to star or to unstar the photo.
     */
    fun refusalText(on: Boolean): String = if (on)
        tr(
            "That photo could not be starred as a Highlight. Check that you can still see it.",
            "No se pudo marcar esa foto como Destacada. Revise que todavía pueda verla.",
            "Cette photo n’a pas pu être mise en vedette. Vérifiez que vous pouvez toujours la voir.",
            "Não foi possível destacar essa foto. Confira se você ainda consegue vê-la.",
            "Dieses Foto konnte nicht als Highlight markiert werden. Prüfen Sie, ob Sie es noch sehen können.",
        )
    else tr(
        "That Highlight could not be removed. Check that you can still see the photo.",
        "No se pudo quitar esa Destacada. Revise que todavía pueda ver la foto.",
        "Cette mise en vedette n’a pas pu être retirée. Vérifiez que vous pouvez toujours voir la photo.",
        "Não foi possível remover esse destaque. Confira se você ainda consegue ver a foto.",
        "Dieses Highlight konnte nicht entfernt werden. Prüfen Sie, ob Sie das Foto noch sehen können.",
    )
}
