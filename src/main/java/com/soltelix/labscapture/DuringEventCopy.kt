/*
 * Supplies the text for the keep-screen-on switch and for the spotting panel's start-tab choice,
 * plus two preference key names. Each label is a getter, not a stored value, so tr runs again on
 * every read rather than once at first use. Every call passes English, Spanish, French, Portuguese
 * and German in that order, the same order as the calls in DnpStatus.
 */
package com.soltelix.labscapture

/**
 * Words for the app's during-event tools, in every language.
 */
@Suppress("MaxLineLength")
object DuringEventCopy {

    val KEEP_SCREEN_ON_TITLE: String
        get() = tr(
            "Keep the screen on while shooting",
            "Mantener la pantalla encendida al fotografiar",
            "Garder l’écran allumé pendant la prise de vue",
            "Manter a tela ligada ao fotografar",
            "Bildschirm beim Fotografieren eingeschaltet lassen",
        )

    /**
     * Each language's two sentences are joined with + only to keep lines short, so tr still gets
     * one string per language.
     */
    val KEEP_SCREEN_ON_SUBTITLE: String
        get() = tr(
            "The phone does not lock while the camera is open. " +
                "Uses more battery.",
            "El teléfono no se bloquea mientras la cámara está abierta. " +
                "Usa más batería.",
            "Le téléphone ne se verrouille pas tant que l’appareil photo est ouvert. " +
                "Consomme plus de batterie.",
            "O celular não bloqueia enquanto a câmera está aberta. " +
                "Usa mais bateria.",
            "Das Handy sperrt sich nicht, solange die Kamera geöffnet ist. " +
                "Verbraucht mehr Akku."
        )

    // --- Spotting tab ------------------------------------------------------

    val THIS_PHONE: String
        get() = tr(
            "This phone",
            "Este teléfono",
            "Ce téléphone",
            "Este celular",
            "Dieses Handy"
        )
    val TEAM_PHOTOS: String
        get() = tr(
            "Team photos",
            "Fotos del equipo",
            "Photos de l’équipe",
            "Fotos da equipe",
            "Teamfotos"
        )
    val COPIES: String
        get() = tr(
            "Copies on this phone",
            "Copias en este teléfono",
            "Copies sur ce téléphone",
            "Cópias neste celular",
            "Kopien auf diesem Handy"
        )
    val SPOTTING: String
        get() = tr(
            "Spotting",
            "Identificación",
            "Identification",
            "Identificação",
            "Zuordnung"
        )

    /**
     * The title names the start-tab setting, and the subtitle below says what that choice
     * controls.
     */
    val START_TITLE: String
        get() = tr(
            "Start new guests on",
            "Iniciar a los invitados nuevos en",
            "Démarrer les nouveaux invités avec",
            "Iniciar novos convidados em",
            "Neue Gäste beginnen mit"
        )
    val START_SUBTITLE: String
        get() = tr(
            "Which tab the spot panel opens on",
            "Qué pestaña abre el panel de identificación",
            "Quel onglet le panneau d’identification ouvre",
            "Qual aba o painel de identificação abre",
            "Welchen Tab das Zuordnungs-Panel öffnet"
        )

    /** Hint for the start sheet. */
    val START_SHEET_HINT: String
        get() = tr(
            "Handy at events where everyone gives an email.",
            "Útil en eventos donde todos dan un correo electrónico.",
            "Pratique aux événements où tout le monde donne un courriel.",
            "Útil em eventos em que todos informam o e-mail.",
            "Praktisch bei Events, bei denen alle eine E-Mail-Adresse angeben."
        )

    /**
     * TEXT and EMAIL are the two labels that startValue picks between: startValue(true) gives the
     * EMAIL label and startValue(false) gives the TEXT label.
     */
    val TEXT: String get() = tr("Text", "Texto", "Texto", "Texto", "Text")
    val EMAIL: String get() = tr("Email", "Correo", "Courriel", "E-mail", "E-Mail")

    /** Label for the chosen start tab. */
    fun startValue(email: Boolean) = if (email) EMAIL else TEXT

    /** Preference keys. */
    const val START_ON_EMAIL_KEY = "startGuestsOnEmail"
    /**
     * Unlike the labels, the two keys are const literals that go through no tr call, so they stay
     * the same in every language.
     */
    const val KEEP_SCREEN_ON_KEY = "keepScreenOn"
}
