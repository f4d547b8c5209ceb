package com.soltelix.labscapture

/**
 * Decides which image quick share may send: the branded copy when it is in hand,
 * the plain photo when the host reports that no branding exists for it, and
 * otherwise nothing, with words explaining why.
 */
object QuickShareRules {
    /**
     * This is a getter, so the text is built anew on every read.
     */
    val UNAVAILABLE_WORDS: String
        get() = tr(
            "The branded copy of this photo is not available right now (it may not have uploaded yet, or there is no connection), so nothing was shared.",
            "La copia con marca de esta foto no está disponible ahora (puede que aún no se haya subido, o que no haya conexión), así que no se compartió nada.",
            "La copie avec marque de cette photo n’est pas disponible pour le moment (elle n’a peut-être pas encore été téléversée, ou il n’y a pas de connexion), donc rien n’a été partagé.",
            "A cópia com marca desta foto não está disponível agora (talvez ainda não tenha sido enviada, ou não há conexão), então nada foi compartilhado.",
            "Die Kopie dieses Fotos mit Branding ist gerade nicht verfügbar (sie wurde vielleicht noch nicht hochgeladen, oder es gibt keine Verbindung), daher wurde nichts geteilt."
        )

    /** Exact host `reason` tokens that mean "no branding exists for this photo — the original IS the copy". */
    private val NO_BRANDING_REASONS = setOf(
        "disabled",
        "none",
        "unusable",
        "unknown-shape",
    )

    /** The outcome of [decide]. */
    sealed class Decision {
        object Branded : Decision()
        object PlainIsTheCopy : Decision()
        // The caller is expected to show these words when nothing is shared.
        data class Unavailable(val words: String) : Decision()
    }

    /**
     * [brandedInHand]: the branded bytes are already available and can go out as-is.
     * [served]: the result of a branded-output poll, used only when nothing is in hand.
     */
    fun decide(brandedInHand: Boolean, served: BrandedMedia.Served?): Decision = when {
        // A branded copy in hand wins whatever the poll returned.
        brandedInHand -> Decision.Branded
        // The reason must match a token exactly. A branded poll result without bytes in hand, a
        // null result, or any other reason falls through to Unavailable.
        served != null && !served.isBranded && served.reason in NO_BRANDING_REASONS ->
            Decision.PlainIsTheCopy
        else -> Decision.Unavailable(UNAVAILABLE_WORDS)
    }
}
