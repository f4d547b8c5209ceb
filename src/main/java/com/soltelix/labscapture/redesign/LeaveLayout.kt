package com.soltelix.labscapture.redesign

/** The leave-session numbered list and its two choices: [title], the lead
 * line, the numbered lines, then the stay/go choices. When the screen model
 * carries errors, a fixed fallback set is used instead. */
data class LeaveLayout(
    val title: Block?,
    val first: Block?,
    val lines: List<Block>,
    val stay: Block?,
    val go: Block?,
    val goDetail: Block?,
) {
    /**
     * A missing lead line is dropped, so the first numbered line may then be lv.1t or a later one.
     */
    val numbered: List<Block> get() = listOfNotNull(first) + lines

    companion object {
        /** Read the leave set from the composed model. */
        fun of(model: ScreenModel): LeaveLayout {
            // For a duplicated key the later block wins.
            val b = model.blocks.associateBy { it.key }
            if (model.errors.isNotEmpty()) {
                // Fixed fallback set when composition reported errors.
                return LeaveLayout(
                    title = Block("lv.title"),
                    first = Block("lv.pending"),
                    lines = listOf(Block("lv.2"), Block("lv.3s")),
                    stay = Block("lv.stay"),
                    go = Block("lv.go"),
                    goDetail = Block("lv.god"),
                )
            }
            // Lead line: lv.only, else lv.maybe, else lv.pending.
            val first = b["lv.only"] ?: b["lv.maybe"] ?: b["lv.pending"]
            // Order is fixed here, not taken from the model; absent keys just shorten the list,
            // which may be empty.
            val lines = listOfNotNull(b["lv.1t"], b["lv.2"], b["lv.3s"])
            return LeaveLayout(
                title = b["lv.title"],
                first = first,
                lines = lines,
                stay = b["lv.stay"],
                go = b["lv.go"],
                goDetail = b["lv.god"],
            )
        }
    }
}
