package com.soltelix.labscapture

/**
 * What the family picks from before writing.
 *
 * [fact] is the server's word for the category. Kept apart from [title] so a
 * translated label never changes what is sent.
 */
enum class FeedbackType(val fact: String) {
    /**
     * These strings are what the server receives. Renaming an entry or editing its title leaves
     * them unchanged, but editing a string here changes what is sent.
     */
    PROBLEM("problem"),
    IDEA("idea"),
    QUESTION("question");

    /**
     * This is a getter, so it follows the current language. Show it but never send it; send fact
     * instead.
     */
    val title: String
        get() = when (this) {
            // Some labels read the same in several languages, like German "Problem", but tr still
            // takes all five.
            PROBLEM -> tr("Problem", "Problema", "Problème", "Problema", "Problem")
            IDEA -> tr("Idea", "Idea", "Idée", "Ideia", "Idee")
            QUESTION -> tr("Question", "Pregunta", "Question", "Pergunta", "Frage")
        }

    /** What to write in the answer box. */
    val placeholder: String
        get() = when (this) {
            PROBLEM -> tr(
                "What went wrong? What were you doing, and what did you expect to happen?",
                "¿Qué salió mal? ¿Qué estaba haciendo y qué esperaba que pasara?",
                "Qu’est-ce qui n’a pas fonctionné? Que faisiez-vous et qu’attendiez-vous qu’il se passe?",
                "O que deu errado? O que você estava fazendo e o que esperava que acontecesse?",
                "Was ist schiefgegangen? Was haben Sie getan, und was hatten Sie erwartet?",
            )
            IDEA -> tr(
                "What would make this app better for you?",
                "¿Qué haría mejor esta app para usted?",
                "Qu’est-ce qui améliorerait cette appli pour vous?",
                "O que tornaria este app melhor para você?",
                "Was würde diese App für Sie besser machen?",
            )
            QUESTION -> tr(
                "What would you like to know?",
                "¿Qué le gustaría saber?",
                "Que aimeriez-vous savoir?",
                "O que você gostaria de saber?",
                "Was möchten Sie wissen?",
            )
        }
}
