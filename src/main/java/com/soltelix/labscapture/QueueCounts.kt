package com.soltelix.labscapture

/**
 * The queue panel's one readable line: what is still waiting, by kind, as one
 * sentence such as "3 photos, 1 spot, 1 delete".
 */
object QueueCounts {

    // [other] counts pending changes that are none of photos, spots or deletes
    fun line(uploads: Int, spots: Int, deletes: Int, other: Int = 0): String {
        // Kinds always appear in this order, and a kind whose count is zero or below is left out.
        // For example, line(3, 1, 1) gives "3 photos, 1 spot, 1 delete".
        val parts = buildList {
            if (uploads > 0) add(plural(uploads,
                tr("$uploads photo", "$uploads foto", "$uploads photo", "$uploads foto", "$uploads Foto"),
                tr("$uploads photos", "$uploads fotos", "$uploads photos", "$uploads fotos", "$uploads Fotos")))
            if (spots > 0) add(plural(spots,
                tr("$spots spot", "$spots identificación", "$spots identification", "$spots identificação", "$spots Zuordnung"),
                tr("$spots spots", "$spots identificaciones", "$spots identifications", "$spots identificações", "$spots Zuordnungen")))
            if (deletes > 0) add(plural(deletes,
                tr("$deletes delete", "$deletes eliminación", "$deletes suppression", "$deletes exclusão", "$deletes Löschung"),
                tr("$deletes deletes", "$deletes eliminaciones", "$deletes suppressions", "$deletes exclusões", "$deletes Löschungen")))
            // whatever is pending beyond the three kinds becomes a generic count
            if (other > 0) add(plural(other,
                tr("$other other change", "$other otro cambio", "$other autre changement", "$other outra alteração", "$other andere Änderung"),
                tr("$other other changes", "$other otros cambios", "$other autres changements", "$other outras alterações", "$other andere Änderungen")))
        }
        // This is empty only when every count is zero or below.
        return if (parts.isEmpty())
            tr("Nothing waiting", "Nada en espera", "Rien en attente", "Nada aguardando", "Nichts wartet")
        else parts.joinToString(", ")
    }

    // the pending changes that are not photos, spots, or deletes; never negative
    fun other(pending: Int, uploads: Int, spots: Int, deletes: Int): Int =
        (pending - uploads - spots - deletes).coerceAtLeast(0)

    /**
     * For example, pending 7, uploads 3, spots 1 and deletes 1 gives other 2. If the kinds add up
     * to more than pending, other is clamped to 0 and no extra part is shown.
     */
    fun line(q: QueueSnapshot) =
        line(q.uploads, q.spots, q.deletes,
            other = other(q.pending, q.uploads, q.spots, q.deletes))
}
