package com.soltelix.labscapture

/**
 * Whether an unanswered group gap holds back sending the code.
 */
object GroupGapGate {
    /** Line shown when a gap question must be answered first. */
    val ANSWER_FIRST_LINE: String
        get() = tr(
            "Answer this first so the right group gets the code.",
            "Responda esto primero para que el grupo correcto reciba el código.",
            "Répondez d’abord à cette question pour que le bon groupe reçoive le code.",
            "Responda isto primeiro para que o grupo certo receba o código.",
            "Beantworten Sie das zuerst, damit die richtige Gruppe den Code erhält.",
        )

    /** Any pending gap holds the code back. */
    fun holdsBack(gap: GroupGaps.Gap?): Boolean = gap != null
}
