package com.soltelix.labscapture

enum class LanguageChoice(val tag: String?) {
    /**
     * AUTO has no tag.
     */
    AUTO(null),
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    PORTUGUESE("pt"),
    GERMAN("de");

    companion object {
        // Maps the first entry of a comma-separated tag list by its language part;
        // AUTO when missing or unsupported.
        fun fromTags(tags: String?): LanguageChoice {
            // Only the first entry counts, so "pt-BR,en" gives PORTUGUESE. A region after '-' or
            // '_' is ignored.
            val primary = tags?.split(',')?.firstOrNull()?.trim().orEmpty()
            if (primary.isEmpty()) return AUTO
            return when (primary.substringBefore('-').substringBefore('_').lowercase()) {
                "en" -> ENGLISH
                "es" -> SPANISH
                "fr" -> FRENCH
                "pt" -> PORTUGUESE
                "de" -> GERMAN
                else -> AUTO
            }
        }
    }
}
