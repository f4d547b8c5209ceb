package com.soltelix.labscapture

/**
 * How the number of copies is picked, and the most copies each layout allows.
 * [stored] is the value kept in preferences.
 */
enum class CopiesLayout(val stored: String, val maxCopies: Int) {
    /**
     * The stored strings are what preferences hold; renaming one makes saved choices fall back to
     * DEFAULT.
     */
    STEPPER("stepper", 20),
    BUTTONS("buttons", 6);

    val label: String
        get() = when (this) {
            STEPPER -> tr("Plus and minus", "Más y menos", "Plus et moins", "Mais e menos", "Plus und Minus")
            BUTTONS -> tr(
                "Number buttons",
                "Botones numéricos",
                "Boutons numérotés",
                "Botões numéricos",
                "Zifferntasten",
            )
        }

    /** Clamp a count into 1..[maxCopies]. */
    fun clamp(copies: Int): Int = copies.coerceIn(1, maxCopies)

    companion object {
        /** Unset or unknown means plus-and-minus. */
        val DEFAULT: CopiesLayout = STEPPER

        // Null (nothing saved) and unrecognised strings both give STEPPER.
        fun fromStored(raw: String?): CopiesLayout =
            entries.firstOrNull { it.stored == raw } ?: DEFAULT
    }
}
