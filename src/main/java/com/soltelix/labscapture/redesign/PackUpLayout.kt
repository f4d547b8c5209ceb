package com.soltelix.labscapture.redesign

/**
 * Pure reduce: the ScreenModel blocks -> the structure the Pack Up hero draws. Kept separate from
 * the composables, so it needs no Compose and no theme. The hero reads this structure rather than
 * re-deriving it from blocks itself.
 *
 * What this enforces:
 *  - exactly ONE verdict, then one support sentence;
 *  - "not yet" and "pending" are the only branches that use the warning tone and carry reasons.
 *
 * Branch and tone are read from the localized blocks by key.
 */
internal data class PackUpLayout(
    /** The branch name from the model, "none" when it has none, or "error". */
    val branch: String,
    val title: Block?,
    /** The verdict in heading weight: pk.no / pk.yes / pk.keep, or null when there is nothing. */
    val word: Block?,
    val tone: RTone,
    val icon: RIconName,
    /** The ONE support sentence: r.unsent / pk.receiving or pk.waiting / pk.yesall / pk.keepp1 / pk.nothing; null on error. */
    val sentence: Block?,
    /** "Why" -- only on "not yet" and "pending". */
    val reasons: List<Block>,
    /** The finish action: shown only when the model carries a pk.finish block. */
    val showFinish: Boolean,
    val finishLabel: Block?,
    val finishNote: Block?,
    /** Leaving; always offered on error. */
    val leave: Block?,
    val beforeTitle: Block?,
    val before: List<Block>,
) {
    /** True only when the verdict word is pk.yes. */
    val saysPlainYes get() = word?.key == "pk.yes"

    /**
     * The four fields each branch picks together, so one when sets them in step.
     */
    private data class Verdict(
        val word: Block?,
        val sentence: Block?,
        val tone: RTone,
        val icon: RIconName,
    )

    companion object {
        /**
         * Duplicate keys keep the last block, since associateBy overwrites earlier entries with
         * the same key.
         */
        fun of(model: ScreenModel): PackUpLayout {
            // Index the blocks by key once.
            val byKey = model.blocks.associateBy { it.key }

            // Errors win over any branch. The error blocks are built by key, not looked up, so
            // they appear even when the model lacks them.
            if (model.errors.isNotEmpty()) {
                // A failed read is neither "not yet" nor "yes": it says "no" with a warning and
                // always offers leaving.
                return PackUpLayout(
                    branch = "error",
                    title = byKey["pk.title"],
                    word = Block("pk.no"),
                    tone = RTone.Wait, icon = RIconName.Warn,
                    sentence = null, reasons = emptyList(),
                    showFinish = false, finishLabel = null, finishNote = null,
                    leave = Block("pk.leave"),
                    beforeTitle = null, before = emptyList()
                )
            }
            // A missing branch is treated as "none".
            val b = model.branch ?: "none"
            // The else arm covers "none" and any unknown branch name; it gives no verdict word.
            val verdict = when (b) {
                "notYet" -> Verdict(byKey["pk.no"], byKey["r.unsent"], RTone.Wait, RIconName.Warn)
                "pending" -> Verdict(byKey["pk.no"], byKey["pk.receiving"] ?: byKey["pk.waiting"],
                    RTone.Wait, RIconName.Warn)
                "yes" -> Verdict(byKey["pk.yes"], byKey["pk.yesall"], RTone.Ok, RIconName.Check)
                "keep" -> Verdict(byKey["pk.keep"], byKey["pk.keepp1"],
                    RTone.Info, RIconName.Camera)
                else -> // nothing to pack: informational, not a warning
                    Verdict(null, byKey["pk.nothing"], RTone.Info, RIconName.Camera)
            }
            val reasons = when {
                // Missing keys are dropped; the order here is the order shown, and the list may be
                // empty.
                b == "notYet" -> listOfNotNull(
                    byKey["x.failedn"], byKey["a.offlong"],
                    byKey["pk.receiving"], byKey["pk.waiting"])
                // Example: with pk.receiving and pk.waiting present, the sentence is pk.receiving
                // and reasons is [pk.waiting]; with pk.waiting alone, reasons is empty.
                b == "pending" ->
                    // pk.waiting is a reason only when pk.receiving is present and is the sentence;
                    // otherwise pk.waiting is already the sentence.
                    listOfNotNull(if (byKey["pk.receiving"] != null) byKey["pk.waiting"] else null)
                else -> emptyList()
            }
            // pk.finish shows on any branch that carries it, not only yes; the before list keeps
            // this fixed order with missing keys dropped.
            return PackUpLayout(
                branch = b,
                title = byKey["pk.title"],
                word = verdict.word, tone = verdict.tone, icon = verdict.icon,
                sentence = verdict.sentence,
                reasons = reasons,
                showFinish = byKey["pk.finish"] != null,
                finishLabel = byKey["pk.finish"], finishNote = byKey["pk.finishd"],
                leave = byKey["pk.leave"],
                beforeTitle = byKey["pk.before"],
                before = listOfNotNull(byKey["pk.b1keep"], byKey["pk.b2"], byKey["lv.1s"])
            )
        }
    }
}
