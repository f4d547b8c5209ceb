/*
 * Builds the message shown when a move of photos between groups is refused. It chooses between a
 * wording for when every photo returned and a wording that gives a count, and each is written in
 * English, Spanish, French, Portuguese and German.
 */
package com.soltelix.labscapture

/**
 * Wording for moving photos between groups, per language.
 */
object GroupMoveWords {

    /**
     * Said when a move was refused. [allBack] means none of the photos moved;
     * otherwise [back] of them returned to where they were.
     */
    fun refused(allBack: Boolean, back: Int): String {
        // When allBack is true, back is never read, so the message names no count. Otherwise back
        // is passed to plural with a singular and a counted wording: for back = 3 the counted text
        // reads "Could not move 3 of those photos", while the singular text always says 1.
        return if (allBack) tr(
            en = "Could not move those photos. They are back where they were.",
            es = "No se pudieron mover esas fotos. Volvieron a donde estaban.",
            fr = "Impossible de déplacer ces photos. Elles sont revenues où elles étaient.",
            pt = "Não foi possível mover essas fotos. Elas voltaram para onde estavam.",
            de = "Diese Fotos konnten nicht verschoben werden. Sie sind wieder dort, wo sie waren.",
        ) else plural(
            n = back,
            one = tr(
                en = "Could not move 1 of those photos. It is back where it was.",
                es = "No se pudo mover 1 de esas fotos. Volvió a donde estaba.",
                fr = "Impossible de déplacer 1 de ces photos. Elle est revenue où elle était.",
                pt = "Não foi possível mover 1 dessas fotos. Ela voltou para onde estava.",
                de = "1 dieser Fotos konnte nicht verschoben werden. Es ist wieder dort, wo es war.",
            ),
            other = tr(
                en = "Could not move $back of those photos. They are back where they were.",
                es = "No se pudieron mover $back de esas fotos. Volvieron a donde estaban.",
                fr = "Impossible de déplacer $back de ces photos. Elles sont revenues où elles étaient.",
                pt = "Não foi possível mover $back dessas fotos. Elas voltaram para onde estavam.",
                de = "$back dieser Fotos konnten nicht verschoben werden. Sie sind wieder dort, wo sie waren.",
            ),
        )
    }
}
