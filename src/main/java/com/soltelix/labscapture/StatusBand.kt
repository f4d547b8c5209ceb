package com.soltelix.labscapture

/**
 * The text shown on a photo tile's status band. Narrow grids (two
 * columns or fewer) spell out the retry hint for unsent photos.
 */
object StatusBand {
    /** Height of the band, in dp. */
    const val HEIGHT_DP = 17

    /** Delay before the band fades, in milliseconds. */
    const val FADE_DELAY_MILLIS = 3_000L

    /**
     * Columns only changes the NOT_SENT text; every other state reads the same at any width.
     */
    fun label(state: StatusBandState, columns: Int): String = when (state) {
        // Positional arguments follow the order en, es, fr, pt, de.
        StatusBandState.UPLOADING ->
            tr("Uploading", "Subiendo", "Téléversement", "Enviando", "Wird hochgeladen")
        StatusBandState.WAITING ->
            tr("Waiting", "En espera", "En attente", "Aguardando", "Wartet")
        StatusBandState.UPLOADED ->
            tr("Uploaded", "Subida", "Téléversée", "Enviada", "Hochgeladen")
        // Two columns or fewer, including one, show the retry hint.
        StatusBandState.NOT_SENT -> if (columns <= 2) {
            tr("Not sent: tap to retry", "No enviada: toque para reintentar",
                "Non envoyée : touchez pour réessayer",
                "Não enviada: toque para tentar de novo",
                "Nicht gesendet: zum Wiederholen tippen")
        } else {
            tr("Not sent", "No enviada", "Non envoyée", "Não enviada", "Nicht gesendet")
        }
    }
}
