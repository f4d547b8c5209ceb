/*
 * Holds the camera group band's state as an immutable data class and derives every display and
 * spoken string from it through getters, so each read recomputes from the current fields. Counts
 * switch to continued wording when continuedBaseline is set, with the added photos measured
 * against continuedLocalBaseline. The four optional notice fields become an ordered notice list.
 * Companion helpers format elapsed time, the late-start prompt and the resume sheet wording
 * without needing an instance.
 */
package com.soltelix.labscapture

import java.util.Locale

/**
 * View-model logic for the camera group band: the group's code, per-group photo count
 * and elapsed-open time.
 */
data class GroupBandModel(
    val groupMode: Boolean,
    val isOpen: Boolean = false,
    val code: String? = null,
    val seqNo: Int = 0,
    val photoCount: Int = 0,
    val elapsedSeconds: Int = 0,
    val lateStartCount: Int? = null,
    val idleNotice: String? = null,
    val problem: String? = null,
    val clockNotice: String? = null,
    val fixupNotice: String? = null,
    val continuedBaseline: Int? = null,
    val continuedLocalBaseline: Int? = null,
) {
    /** Rendered only in group mode. */
    val isVisible: Boolean get() = groupMode

    /**
     * Start and End never show together: in group mode exactly one shows, chosen by isOpen, and
     * outside group mode neither does.
     */
    val showsStart: Boolean get() = groupMode && !isOpen
    val showsEnd: Boolean get() = groupMode && isOpen

    val groupName: String get() = GroupNames.groupName(code, seqNo)

    /**
     * A group counts as continued only by continuedBaseline being non-null; continuedLocalBaseline
     * is not checked here.
     */
    val isContinued: Boolean get() = continuedBaseline != null

    /** Group name upper-cased with Locale.ROOT, marked when continued. */
    val title: String get() =
        groupName.uppercase(Locale.ROOT) + if (isContinued) tr(" · continued", " · continuado", " · poursuivi", " · continuado", " · fortgesetzt") else ""

    val countText: String get() {
        val base = continuedBaseline
        return if (base != null) {
            // The continued count pairs the baseline with the photos added since, taken from
            // photoCount and continuedLocalBaseline, which falls back to 0 when null.
            GroupContinuedWords.countText(base, GroupContinuedWords.added(photoCount, continuedLocalBaseline ?: 0))
        } else {
            GroupNames.countText(photoCount)
        }
    }

    val elapsedText: String get() = Companion.elapsedText(elapsedSeconds)

    /**
     * Joins title, count and elapsed time with middle dots; detailLine below is the same text
     * without the title.
     */
    val fullLine: String get() = "$title · $countText · $elapsedText"

    val detailLine: String get() = "$countText · $elapsedText"

    val idleLine: String get() = tr("Not in a group", "Sin grupo", "Sans groupe", "Sem grupo", "Ohne Gruppe")

    /**
     * When continued, the spoken form prefixes a continued word and uses
     * GroupContinuedWords.spokenCount instead of countText; otherwise it reuses countText as is.
     */
    val spokenOpen: String get() {
        val base = continuedBaseline
        val count = if (base != null) {
            tr("continued, ", "continuado, ", "poursuivi, ", "continuado, ", "fortgesetzt, ") +
                GroupContinuedWords.spokenCount(base, GroupContinuedWords.added(photoCount, continuedLocalBaseline ?: 0))
        } else {
            countText
        }
        return tr(
            "$groupName, $count, open for ${spokenElapsed(elapsedSeconds)}",
            "$groupName, $count, abierto hace ${spokenElapsed(elapsedSeconds)}",
            "$groupName, $count, ouvert depuis ${spokenElapsed(elapsedSeconds)}",
            "$groupName, $count, aberto há ${spokenElapsed(elapsedSeconds)}",
            "$groupName, $count, seit ${spokenElapsed(elapsedSeconds)} geöffnet",
        )
    }

    val spokenNotInGroup: String get() = tr("Not in a group", "Sin grupo", "Sans groupe", "Sem grupo", "Ohne Gruppe")

    /**
     * Null when no late-start count is set, so callers can tell whether to offer the late-start
     * prompt.
     */
    val lateStartTitle: String? get() = lateStartCount?.let { Companion.lateStartTitle(it) }

    data class Notice(
        val kind: Kind,
        val text: String,
        val dismissible: Boolean,
    ) {
        /**
         * Each kind carries a lowercase string tag alongside the enum constant.
         */
        enum class Kind(val tag: String) { IDLE("idle"), PROBLEM("problem"), CLOCK("clock"), FIXUP("fixup") }
    }

    /** Each slot is independent and hidden when null or empty. */
    val notices: List<Notice> get() {
        // Notices are added in a fixed order of idle, problem, clock, fixup, and only the clock
        // notice is dismissible.
        val out = mutableListOf<Notice>()
        idleNotice?.takeIf { it.isNotEmpty() }?.let { out.add(Notice(Notice.Kind.IDLE, it, dismissible = false)) }
        problem?.takeIf { it.isNotEmpty() }?.let { out.add(Notice(Notice.Kind.PROBLEM, it, dismissible = false)) }
        clockNotice?.takeIf { it.isNotEmpty() }?.let { out.add(Notice(Notice.Kind.CLOCK, it, dismissible = true)) }
        fixupNotice?.takeIf { it.isNotEmpty() }?.let { out.add(Notice(Notice.Kind.FIXUP, it, dismissible = false)) }
        return out
    }

    data class ResumeWords(val title: String, val continueLabel: String, val endLabel: String)

    companion object {
        /** Elapsed-open formatting — "M:SS" under an hour, "H:MM:SS" at/over one. */
        fun elapsedText(seconds: Int): String {
            // Negative input is clamped to 0. Example: 3725 seconds gives h=1, m=2, sec=5, so
            // "1:02:05"; 125 seconds gives "2:05". Minutes are zero-padded only when an hour part
            // is shown.
            val s = maxOf(0, seconds)
            val h = s / 3600
            val m = (s % 3600) / 60
            val sec = s % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, sec) else String.format(Locale.US, "%d:%02d", m, sec)
        }

        /** Spoken elapsed time — "2 hours 14 minutes", "1 minute 9 seconds", "42 seconds". */
        fun spokenElapsed(seconds: Int): String {
            val s = maxOf(0, seconds)
            val h = s / 3600
            val m = (s % 3600) / 60
            val sec = s % 60
            // Zero units are skipped, except that seconds are kept when no other part was added,
            // so 0 yields the seconds form and 3600 yields only the hour part.
            val parts = mutableListOf<String>()
            if (h > 0) parts.add(plural(h, tr("1 hour", "1 hora", "1 heure", "1 hora", "1 Stunde"), tr("$h hours", "$h horas", "$h heures", "$h horas", "$h Stunden")))
            if (m > 0) parts.add(plural(m, tr("1 minute", "1 minuto", "1 minute", "1 minuto", "1 Minute"), tr("$m minutes", "$m minutos", "$m minutes", "$m minutos", "$m Minuten")))
            if (sec > 0 || parts.isEmpty()) parts.add(plural(sec, tr("1 second", "1 segundo", "1 seconde", "1 segundo", "1 Sekunde"), tr("$sec seconds", "$sec segundos", "$sec secondes", "$sec segundos", "$sec Sekunden")))
            return parts.joinToString(" ")
        }

        fun lateStartTitle(n: Int): String {
            // The clamped k is used only for the number placed in the plural text; plural itself
            // receives the unclamped n.
            val k = maxOf(0, n)
            return plural(
                n,
                tr("Add the 1 photo you just took?", "¿Agregar la foto que acaba de tomar?", "Ajouter la photo que vous venez de prendre?", "Adicionar a foto que você acabou de tirar?", "Das eben aufgenommene Foto hinzufügen?"),
                tr("Add the $k photos you just took?", "¿Agregar las $k fotos que acaba de tomar?", "Ajouter les $k photos que vous venez de prendre?", "Adicionar as $k fotos que você acabou de tirar?", "Die $k eben aufgenommenen Fotos hinzufügen?"),
            )
        }

        /**
         * Recomputed through tr on every read rather than stored once.
         */
        val LATE_START_BODY: String get() = tr(
            "Add moves them into the new group. Start fresh leaves them out of it.",
            "Agregar las pasa al grupo nuevo. Empezar de nuevo las deja fuera.",
            "Ajouter les place dans le nouveau groupe. Repartir à zéro les laisse de côté.",
            "Adicionar move as fotos para o novo grupo. Começar do zero as deixa de fora.",
            "Hinzufügen verschiebt sie in die neue Gruppe. Neu beginnen lässt sie draußen.",
        )

        /** Resume sheet words — one variant for a group still open, one for a group open when the app closed. */
        fun resumeWords(code: String?, seqNo: Int, stillOpen: Boolean): ResumeWords {
            val name = GroupNames.groupName(code, seqNo)
            // stillOpen selects the title and the ending label; the continue label is the same in
            // both variants.
            return if (stillOpen) {
                ResumeWords(
                    tr("$name is still open", "$name sigue abierto", "$name est toujours ouvert", "$name ainda está aberto", "$name ist noch offen"),
                    tr("Continue", "Continuar", "Continuer", "Continuar", "Fortsetzen"),
                    tr("End", "Terminar", "Terminer", "Encerrar", "Beenden"),
                )
            } else {
                ResumeWords(
                    tr("$name was open when the app closed", "$name estaba abierto cuando se cerró la app", "$name était ouvert à la fermeture de l’application", "$name estava aberto quando o app foi fechado", "$name war offen, als die App geschlossen wurde"),
                    tr("Continue", "Continuar", "Continuer", "Continuar", "Fortsetzen"),
                    tr("Leave it ended", "Dejarlo terminado", "Le laisser terminé", "Deixar encerrado", "Beendet lassen"),
                )
            }
        }
    }
}
