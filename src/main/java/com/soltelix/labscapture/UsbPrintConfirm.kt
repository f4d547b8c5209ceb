/*
 * Classifies one finished print pass from the printer's last status code, its prints-left counter
 * read before and after, whether it was seen working and whether waiting timed out. decide checks
 * in a fixed order. A hardware or fixable fault comes first. Then a timeout or missing status,
 * then any other nonzero status. Only a status of 0 lets the counter or the working flag settle on
 * PRINTED. Every FAILED or UNKNOWN result carries a customer message passed to tr in English,
 * Spanish, French, Portuguese and German.
 */
package com.soltelix.labscapture

/**
 * Turns what the printer reported before, during, and after a pass into PRINTED, FAILED, or
 * UNKNOWN, plus the line to show the customer. UNKNOWN shows a warning, not a celebration.
 * Pure logic, no Android types.
 *
 * A hardware or fixable fault (paper held back, jam, over temp, wrong media) is a FAILED print
 * unless the prints-left counter moved or the printer was seen working; then a print-out is still
 * possible, so say so and ask them to check the tray.
 */
object UsbPrintConfirm {

    /**
     * FAILED is returned only from the fault branch when there is no sign of printing; all doubt
     * falls to UNKNOWN.
     */
    enum class Verdict { PRINTED, FAILED, UNKNOWN }

    /**
     * detail is null on every PRINTED result and set on every FAILED or UNKNOWN one.
     */
    data class Result(val verdict: Verdict, val detail: String?)

    /**
     * The checks below return in order, so moving a branch changes verdicts; for example, a fault
     * status wins even when timedOut is true.
     */
    fun decide(
        seenWorking: Boolean,
        finalStatus: Int?,
        mqtyBefore: Int?,
        mqtyAfter: Int?,
        copies: Int,
        timedOut: Boolean,
        tolerance: Int = 0,
    ): Result {
        /**
         * Null when either reading is missing; before 50 and after 47 gives 3, and a counter that
         * went up gives a negative value.
         */
        val dropped = if (mqtyBefore != null && mqtyAfter != null) mqtyBefore - mqtyAfter else null
        /**
         * The required drop is copies minus tolerance but never below 1: copies 3 with tolerance 1
         * needs 2, while copies 1 with tolerance 5 still needs 1. A null or negative drop is never
         * enough.
         */
        val enough = dropped != null && dropped >= maxOf(1, copies - tolerance)

        /**
         * Stays null when there is no status, so the fault branch is skipped and the timeout
         * branch handles it.
         */
        val grp = finalStatus?.let { DnpStatus.group(it) }
        if (finalStatus != null && (grp == DnpStatus.Group.HARDWARE || grp == DnpStatus.Group.FIXABLE)) {
            val words = DnpStatus.words(finalStatus)
            return when {
                // Any drop, even short of copies, counts as a possible print-out whether or not it
                // was seen working; before 50 and after 49 with 3 copies reports 1 of 3.
                dropped != null && dropped > 0 -> Result(Verdict.UNKNOWN, tr(
                    "$words after $dropped of $copies prints. Check the tray.",
                    "$words tras $dropped de $copies impresiones. Revise la bandeja.",
                    "$words après $dropped impressions sur $copies. Vérifiez le bac.",
                    "$words após $dropped de $copies impressões. Confira a bandeja.",
                    "$words nach $dropped von $copies Abzügen. Prüfen Sie die Ablage."))
                // Reached only when the counter did not move or could not be read.
                seenWorking -> Result(Verdict.UNKNOWN, tr(
                    "$words. It may have printed, check the tray before printing again.",
                    "$words. Es posible que haya impreso; revise la bandeja antes de imprimir de nuevo.",
                    "$words. Elle a peut-être imprimé, vérifiez le bac avant de réimprimer.",
                    "$words. Pode ter imprimido, confira a bandeja antes de imprimir de novo.",
                    "$words. Möglicherweise wurde gedruckt, prüfen Sie die Ablage, bevor Sie erneut drucken."))
                else -> Result(Verdict.FAILED, tr(
                    "$words. Nothing was printed.",
                    "$words. No se imprimió nada.",
                    "$words. Rien n’a été imprimé.",
                    "$words. Nada foi impresso.",
                    "$words. Es wurde nichts gedruckt."))
            }
        }

        when {
            // Without a final answer the verdict is always UNKNOWN; enough only changes which
            // message is shown.
            timedOut || finalStatus == null -> return if (enough) Result(Verdict.UNKNOWN, tr(
                    "The printer stopped answering after the prints came out. Check the tray.",
                    "La impresora dejó de responder después de que salieron las impresiones. Revise la bandeja.",
                    "L’imprimante a cessé de répondre après la sortie des impressions. Vérifiez le bac.",
                    "A impressora parou de responder depois que as impressões saíram. Confira a bandeja.",
                    "Der Drucker hat nach der Ausgabe der Abzüge nicht mehr geantwortet. Prüfen Sie die Ablage."))
                else Result(Verdict.UNKNOWN, tr(
                    "Not confirmed: the printer did not say it finished. Check the tray.",
                    "Sin confirmar: la impresora no indicó que terminó. Revise la bandeja.",
                    "Non confirmé : l’imprimante n’a pas indiqué avoir terminé. Vérifiez le bac.",
                    "Não confirmado: a impressora não informou que terminou. Confira a bandeja.",
                    "Nicht bestätigt: Der Drucker hat nicht gemeldet, dass er fertig ist. Prüfen Sie die Ablage."))

            // Any remaining nonzero status is neither a fault nor done, so the printer's own words
            // are shown in lower case.
            finalStatus != 0 -> return Result(Verdict.UNKNOWN, tr(
                "Not confirmed: the printer was still ${DnpStatus.words(finalStatus).lowercase()}. Check the tray.",
                "Sin confirmar: la impresora seguía en este estado: ${DnpStatus.words(finalStatus).lowercase()}. Revise la bandeja.",
                "Non confirmé : l’imprimante était toujours dans cet état : ${DnpStatus.words(finalStatus).lowercase()}. Vérifiez le bac.",
                "Não confirmado: a impressora ainda estava neste estado: ${DnpStatus.words(finalStatus).lowercase()}. Confira a bandeja.",
                "Nicht bestätigt: Der Drucker war noch in diesem Zustand: ${DnpStatus.words(finalStatus)}. Prüfen Sie die Ablage."))

            // From here on finalStatus is 0.
            !seenWorking ->
                // Never saw it print: the supply count decides. When it confirms the copies
                // came out, that is a confident PRINTED.
                return if (enough) Result(Verdict.PRINTED, null) else Result(Verdict.UNKNOWN, tr(
                    "Not confirmed: the printer was never seen working. Check the tray.",
                    "Sin confirmar: nunca se vio a la impresora trabajando. Revise la bandeja.",
                    "Non confirmé : l’imprimante n’a jamais été vue en train de travailler. Vérifiez le bac.",
                    "Não confirmado: a impressora nunca foi vista trabalhando. Confira a bandeja.",
                    "Nicht bestätigt: Der Drucker wurde nie arbeitend gesehen. Prüfen Sie die Ablage."))

            // Status 0 with one reading missing and the printer seen working is taken as printed.
            mqtyBefore == null || mqtyAfter == null ->
                // No supply reading at all: it was seen working and finished cleanly.
                return Result(Verdict.PRINTED, null)

            // Otherwise the drop was short: copies 2, tolerance 0 and a drop of 1 gives UNKNOWN,
            // and the message names copies, not the tolerance-adjusted threshold.
            enough -> return Result(Verdict.PRINTED, null)

            else -> return Result(Verdict.UNKNOWN, tr(
                "Not confirmed: the printer finished but its prints-left count went down by $dropped, not $copies. Check the tray.",
                "Sin confirmar: la impresora terminó, pero su conteo de impresiones restantes bajó en $dropped y no en $copies. Revise la bandeja.",
                "Non confirmé : l’imprimante a terminé, mais son compteur d’impressions restantes a baissé de $dropped et non de $copies. Vérifiez le bac.",
                "Não confirmado: a impressora terminou, mas a contagem de impressões restantes caiu $dropped e não $copies. Confira a bandeja.",
                "Nicht bestätigt: Der Drucker ist fertig, aber sein Zähler für verbleibende Abzüge ist um $dropped gesunken, nicht um $copies. Prüfen Sie die Ablage."))
        }
    }
}
