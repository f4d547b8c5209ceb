package com.soltelix.labscapture

/**
 * The Help entry's own strings, the chrome around the content.
 */
object HelpCopy {
    /**
     * Every tr call here lists its strings in the same order: English, Spanish, French,
     * Portuguese, German. A new string must keep that order. Each getter calls tr again on every
     * read rather than keeping one result.
     */
    val TITLE: String get() = tr("Help", "Ayuda", "Aide", "Ajuda", "Hilfe")
    /**
     * Says why Help cannot open yet and when it will work without a connection.
     */
    val OFFLINE: String get() = tr(
        "Help needs a connection the first time. Once it has loaded on Wi-Fi it works without one.",
        "La Ayuda necesita conexión la primera vez. Una vez que se haya cargado con Wi-Fi, funciona sin conexión.",
        "L’aide a besoin d’une connexion la première fois. Une fois chargée en Wi-Fi, elle fonctionne hors ligne.",
        "A Ajuda precisa de conexão na primeira vez. Depois de carregada no Wi-Fi, funciona sem conexão.",
        "Die Hilfe braucht beim ersten Mal eine Verbindung. Nach dem Laden im WLAN funktioniert sie auch offline.")

    /** Retry action label. */
    val TRY_AGAIN: String get() = tr("Try again", "Intentar de nuevo", "Réessayer", "Tentar de novo", "Erneut versuchen")
    /** Shown when Help cannot be displayed at all. */
    val UNAVAILABLE: String get() = tr(
        "Help is not available right now.",
        "La Ayuda no está disponible en este momento.",
        "L’aide n’est pas disponible pour le moment.",
        "A Ajuda não está disponível no momento.",
        "Die Hilfe ist gerade nicht verfügbar.")
}
