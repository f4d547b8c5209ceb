/*
 * Counts unsaved shots, and how many of those came from the camera's card, and turns the two
 * counts into a message the operator can act on. Values are immutable: recordNotSaved and
 * dismissed return new copies, so callers must keep the result. visible decides whether a message
 * is due, and text picks one of three wordings by comparing the card count with the total.
 */
package com.soltelix.labscapture

/**
 * What is wrong with the shots, as the operator can act on it.
 */
data class CaptureProblems(
    /** Shots that were not saved. */
    val notSaved: Int = 0,
    /** Of those, the ones that came from the camera's card and are still on it. */
    val fromCard: Int = 0,
) {
    /**
     * Adds one to notSaved on every call, and one to fromCard only when the flag is true. For
     * example, calls with false, true, true on a fresh value give notSaved 3 and fromCard 2.
     * Leaving out the flag counts the shot as not from the card.
     */
    fun recordNotSaved(fromCard: Boolean = false): CaptureProblems =
        copy(notSaved = notSaved + 1, fromCard = this.fromCard + if (fromCard) 1 else 0)

    /** Resets both counts. */
    fun dismissed(): CaptureProblems = CaptureProblems()

    /**
     * True once at least one unsaved shot is recorded. A count of zero, including the one after
     * dismissed, hides it.
     */
    val visible: Boolean get() = notSaved > 0

    /**
     * Built again on each read from the current counts. With notSaved 0 it still returns a string,
     * so callers check visible first.
     */
    val text: String
        get() {
            // Clamps fromCard into 0..notSaved so the branches stay consistent. A value built with
            // 5 card shots out of 3 is treated as 3, all from the card, and a negative count is
            // treated as none.
            val card = fromCard.coerceIn(0, notSaved)
            // Three cases: no shot from the card, every shot from the card, or a mix of both.
            return when (card) {
                // None of the shots is on the card, so all of them must be taken again. The count
                // picks the singular or plural wording.
                0 -> plural(
                    notSaved,
                    tr(
                        "$notSaved photo not saved. Take it again.",
                        "$notSaved foto no se guardó. Tómela de nuevo.",
                        "$notSaved photo non enregistrée. Reprenez-la.",
                        "$notSaved foto não salva. Tire-a de novo.",
                        "$notSaved Foto nicht gespeichert. Nehmen Sie es erneut auf.",
                    ),
                    tr(
                        "$notSaved photos not saved. Take them again.",
                        "$notSaved fotos no se guardaron. Tómelas de nuevo.",
                        "$notSaved photos non enregistrées. Reprenez-les.",
                        "$notSaved fotos não salvas. Tire-as de novo.",
                        "$notSaved Fotos nicht gespeichert. Nehmen Sie sie erneut auf.",
                    ),
                )
                // Reached only when notSaved is above zero. A total of zero also makes the card
                // count zero, so the branch above matches first.
                notSaved -> plural(
                    notSaved,
                    tr(
                        "$notSaved photo not saved. It is still on the camera's card, so bring it in again from there.",
                        "$notSaved foto no se guardó. Todavía está en la tarjeta de la cámara, así que vuelva a traerla desde ahí.",
                        "$notSaved photo non enregistrée. Elle est toujours sur la carte de l’appareil photo, alors importez-la de nouveau à partir de là.",
                        "$notSaved foto não salva. Ela ainda está no cartão da câmera, então traga-a de novo de lá.",
                        "$notSaved Foto nicht gespeichert. Es liegt noch auf der Karte der Kamera, holen Sie es also von dort erneut herein.",
                    ),
                    tr(
                        "$notSaved photos not saved. They are still on the camera's card, so bring them in again from there.",
                        "$notSaved fotos no se guardaron. Todavía están en la tarjeta de la cámara, así que vuelva a traerlas desde ahí.",
                        "$notSaved photos non enregistrées. Elles sont toujours sur la carte de l’appareil photo, alors importez-les de nouveau à partir de là.",
                        "$notSaved fotos não salvas. Elas ainda estão no cartão da câmera, então traga-as de novo de lá.",
                        "$notSaved Fotos nicht gespeichert. Sie liegen noch auf der Karte der Kamera, holen Sie sie also von dort erneut herein.",
                    ),
                )
                // Mixed: some from the phone, some still on the card
                else -> tr(
                    "$notSaved photos not saved. Take the phone ones again. The card ones are still on the card.",
                    "$notSaved fotos no se guardaron. Tome de nuevo las del teléfono. Las de la tarjeta siguen en la tarjeta.",
                    "$notSaved photos non enregistrées. Reprenez celles du téléphone. Celles de la carte sont toujours sur la carte.",
                    "$notSaved fotos não salvas. Tire de novo as do celular. As do cartão continuam no cartão.",
                    "$notSaved Fotos nicht gespeichert. Nehmen Sie die vom Handy erneut auf. Die von der Karte liegen noch auf der Karte.",
                )
            }
        }
}
