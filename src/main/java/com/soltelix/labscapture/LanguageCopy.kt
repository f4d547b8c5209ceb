/*
 * Gives each LanguageChoice its display name: AUTO's name and hint pass five translations to tr on
 * every read, while the fixed languages use constant names in their own language.
 */
package com.soltelix.labscapture

object LanguageCopy {
    val AUTO_NAME get() = tr("Automatic", "Automático", "Automatique", "Automático", "Automatisch")
    val AUTO_HINT get() = tr(
        "Follows the phone's language",
        "Sigue el idioma del teléfono",
        "Suit la langue du téléphone",
        "Segue o idioma do telefone",
        "Folgt der Sprache des Telefons",
    )
    const val ENGLISH_NAME = "English"
    const val SPANISH_NAME = "Español"
    const val FRENCH_NAME = "Français"
    const val PORTUGUESE_NAME = "Português"
    const val GERMAN_NAME = "Deutsch"

    /**
     * The when is exhaustive over the enum, so a new LanguageChoice entry won't compile until it
     * gets a name here.
     */
    fun choiceName(choice: LanguageChoice) = when (choice) {
        LanguageChoice.AUTO -> AUTO_NAME
        LanguageChoice.ENGLISH -> ENGLISH_NAME
        LanguageChoice.SPANISH -> SPANISH_NAME
        LanguageChoice.FRENCH -> FRENCH_NAME
        LanguageChoice.PORTUGUESE -> PORTUGUESE_NAME
        LanguageChoice.GERMAN -> GERMAN_NAME
    }
}
