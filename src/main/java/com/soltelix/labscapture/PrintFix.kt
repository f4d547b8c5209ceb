package com.soltelix.labscapture

/**
 * A corrective action offered after a print failure — a *recovery* step, not setup.
 */
enum class PrintFix {
    OPEN_PRINTING_SETTINGS, // Android's printing settings
    ALLOW_USB,              // ask again for USB access
    OPEN_BOX_PAGE,          // the box's own web page (PrintBoxPortal)
    RETRY,                  // run the print again
    /**
     * This semicolon ends the entry list. It is required because members follow.
     */
    ;

    /**
     * A getter, so tr runs on every read. OPEN_BOX_PAGE repeats PrintBoxPortal.TITLE word for
     * word, so change both together.
     */
    val label: String get() = when (this) {
        OPEN_PRINTING_SETTINGS -> tr(
            "Open printing settings",
            "Abrir configuración de impresión",
            "Ouvrir les paramètres d’impression",
            "Abrir configurações de impressão",
            "Druckeinstellungen öffnen",
        )
        ALLOW_USB -> tr(
            "Allow USB access",
            "Permitir acceso USB",
            "Autoriser l’accès USB",
            "Permitir acesso USB",
            "USB-Zugriff erlauben",
        )
        OPEN_BOX_PAGE -> tr(
            "Open the print box's page",
            "Abrir la página de la caja de impresión",
            "Ouvrir la page du boîtier d’impression",
            "Abrir a página da caixa de impressão",
            "Seite der Druckbox öffnen",
        )
        RETRY -> tr("Retry", "Reintentar", "Réessayer", "Tentar de novo", "Erneut versuchen")
    }
}
