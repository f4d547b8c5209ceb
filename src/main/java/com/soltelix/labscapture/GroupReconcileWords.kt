package com.soltelix.labscapture

import kotlin.math.max

/** Announcement wording for photos that landed in the wrong group. */
object GroupReconcileWords {
    /**
     * Announcement after a reconcile pass; n is the count of corrected photos.
     */
    fun fixed(n: Int): String {
        // Negative counts print as 0, e.g. n = -2 gives "Fixed 0 photos…". The raw n, not k, still
        // goes to plural.
        val k = max(0, n)
        return plural(n,
            tr("Fixed 1 photo that landed in the wrong group",
                "Se corrigió 1 foto que quedó en el grupo equivocado",
                "1 photo qui s’était retrouvée dans le mauvais groupe a été corrigée",
                "Foi corrigida 1 foto que tinha ido parar no grupo errado",
                "1 Foto, das in der falschen Gruppe gelandet war, wurde korrigiert"),
            tr("Fixed $k photos that landed in the wrong group",
                "Se corrigieron $k fotos que quedaron en el grupo equivocado",
                "$k photos qui s’étaient retrouvées dans le mauvais groupe ont été corrigées",
                "Foram corrigidas $k fotos que tinham ido parar no grupo errado",
                "$k Fotos, die in der falschen Gruppe gelandet waren, wurden korrigiert"))
    }

    /**
     * Counterpart of fixed for photos that stayed in the wrong group.
     */
    fun couldNotFix(n: Int): String {
        // Same clamping as fixed: only the printed number is floored at 0.
        val k = max(0, n)
        return plural(n,
            tr("Could not fix 1 photo that landed in the wrong group",
                "No se pudo corregir 1 foto que quedó en el grupo equivocado",
                "Impossible de corriger 1 photo qui s’était retrouvée dans le mauvais groupe",
                "Não foi possível corrigir 1 foto que tinha ido parar no grupo errado",
                "1 Foto, das in der falschen Gruppe gelandet war, konnte nicht korrigiert werden"),
            tr("Could not fix $k photos that landed in the wrong group",
                "No se pudieron corregir $k fotos que quedaron en el grupo equivocado",
                "Impossible de corriger $k photos qui s’étaient retrouvées dans le mauvais groupe",
                "Não foi possível corrigir $k fotos que tinham ido parar no grupo errado",
                "$k Fotos, die in der falschen Gruppe gelandet waren, konnten nicht korrigiert werden"))
    }

    /** Status line while photos that landed in the wrong group are being fixed. */
    fun fixing(n: Int): String {
        // Each tr call lists English, Spanish, French, Portuguese, German in that order; keep the
        // order when adding wording.
        val k = max(0, n)
        return plural(n,
            tr("Fixing 1 photo that landed in the wrong group",
                "Corrigiendo 1 foto que quedó en el grupo equivocado",
                "Correction de 1 photo qui s’était retrouvée dans le mauvais groupe",
                "Corrigindo 1 foto que foi parar no grupo errado",
                "1 Foto, das in der falschen Gruppe gelandet ist, wird korrigiert"),
            tr("Fixing $k photos that landed in the wrong group",
                "Corrigiendo $k fotos que quedaron en el grupo equivocado",
                "Correction de $k photos qui s’étaient retrouvées dans le mauvais groupe",
                "Corrigindo $k fotos que foram parar no grupo errado",
                "$k Fotos, die in der falschen Gruppe gelandet sind, werden korrigiert"))
    }
}
