/*
 * Decides whether a group may be split, returning the answer as data the screen can act on. First
 * signedUp merges the server's recipient count with the local ledger. Then verdict turns the open
 * flag and that count into one of three outcomes. The two outcomes that stop or question the split
 * carry their screen text ready-made, built by endFirstLine or signedUpQuestion.
 */
package com.soltelix.labscapture

/**
 * The decision to split, written as data. Every rule lives here and returns
 * a value, so it can be checked from a plain call.
 */
object GroupSplitGuard {

    /**
     * Outcomes of verdict: proceed silently, refuse until the group is ended, or ask the user
     * first.
     */
    sealed class Verdict {
        object Go : Verdict()
        /**
         * words holds text that is already localized and names the group, so it can be shown as
         * is.
         */
        data class EndFirst(val words: String) : Verdict()
        /**
         * question is the full confirmation text, including the count and the group name.
         */
        data class Confirm(val question: String) : Verdict()
    }

    /**
     * The five wordings are passed to tr in a fixed order that each tr call in these files keeps.
     */
    fun endFirstLine(name: String): String = tr(
        "End $name first, then split it.",
        "Termine $name primero y luego divídalo.",
        "Terminez d’abord $name, puis divisez-le.",
        "Encerre $name primeiro e depois divida.",
        "Beenden Sie zuerst $name und teilen Sie es dann.",
    )

    /**
     * The first form is written for one person and the second for count people; which one appears
     * is left to plural.
     */
    fun signedUpQuestion(count: Int, name: String): String = plural(
        count,
        tr("1 person already signed up for $name. They will lose the photos you move out. Split anyway?",
            "1 persona ya se registró en $name. Perderá las fotos que saque. ¿Dividir de todos modos?",
            "1 personne s’est déjà inscrite à $name. Elle perdra les photos que vous en sortez. Diviser quand même?",
            "1 pessoa já se cadastrou em $name. Ela vai perder as fotos que você tirar. Dividir mesmo assim?",
            "1 Person hat sich bereits für $name angemeldet. Sie verliert die Fotos, die Sie herausnehmen. Trotzdem teilen?"),
        tr("$count people already signed up for $name. They will lose the photos you move out. Split anyway?",
            "$count personas ya se registraron en $name. Perderán las fotos que saque. ¿Dividir de todos modos?",
            "$count personnes se sont déjà inscrites à $name. Elles perdront les photos que vous en sortez. Diviser quand même?",
            "$count pessoas já se cadastraram em $name. Elas vão perder as fotos que você tirar. Dividir mesmo assim?",
            "$count Personen haben sich bereits für $name angemeldet. Sie verlieren die Fotos, die Sie herausnehmen. Trotzdem teilen?"),
    )

    /**
     * How many people have signed up for the group: the larger of the
     * server's count and the local ledger's non-refused rows for it.
     */
    fun signedUp(
        serverRecipients: Int?,
        ledger: List<GroupRecipientRow>,
        groupId: String,
    ): Int {
        // Any ledger state other than REFUSED counts, and ids are matched by
        // GroupQueueRules.sameId rather than plain equality.
        val local = ledger.count {
            GroupQueueRules.sameId(it.groupId, groupId) && it.state != GroupRecipientRow.State.REFUSED
        }
        // A null server count is treated as 0. The max, not the sum, is used so people known to
        // both sides are not counted twice: server 2 and ledger 3 give 3.
        return maxOf(serverRecipients ?: 0, local)
    }

    /**
     * Order matters: an open group is refused even when people signed up. A zero or negative count
     * gives Go, so with isOpen false and signedUp 2 the result is Confirm with the two-person
     * question.
     */
    fun verdict(isOpen: Boolean, name: String, signedUp: Int): Verdict = when {
        isOpen -> Verdict.EndFirst(endFirstLine(name))
        signedUp > 0 -> Verdict.Confirm(signedUpQuestion(signedUp, name))
        else -> Verdict.Go
    }
}
