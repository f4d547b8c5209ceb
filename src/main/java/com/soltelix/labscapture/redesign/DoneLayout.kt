package com.soltelix.labscapture.redesign

/**
 * The derived layout model for the done/error screen: which block cards are shown and
 * in which position, derived from the composed [ScreenModel].
 *
 * Derivation:
 * - error presentation -> the `en.title` card + the `pk.no` headline + the RETURN
 *   (`en.back`) control; no lines.
 * - notDone   -> the `pk.title` card + the headline card + the state lines + the `lv.1s`
 *   guide + the RETURN (`en.back`).
 * - every other branch -> the `en.title` card + the headline card + the state lines +
 *   the RETURN (`en.back`).
 */
data class DoneLayout(
    /** The model's branch ("none" when absent), or "error". */
    val branch: String,
    val title: Block?,
    val headline: Block?,
    val lines: List<Block>,
    val back: Block?,
) {
    companion object {
        fun of(model: ScreenModel): DoneLayout {
            // If a key repeats, associateBy keeps its last block.
            val byKey = model.blocks.associateBy { it.key }
            fun b(key: String): Block? = byKey[key]
            if (model.errors.isNotEmpty()) {
                // Error surface: the card + the returning control.
                return DoneLayout("error", b("en.title"), Block("pk.no"), emptyList(), b("en.back"))
            }
            // The headline is the first present of `en.h` | `en.hkeep` | `pk.no`.
            val headline: Block? = b("en.h")
                ?: b("en.hkeep")
                ?: b("pk.no")
            // Lines keep the composed order, not the order of this set.
            val linePool = setOf(
                "en.p", "en.1p", "en.3keep", "en.2", "r.unsent",
                "pk.receiving", "pk.waiting", "pk.nothing",
            )
            val lines = model.blocks.filter { it.key in linePool }
            // A null branch becomes "none" and takes the else layout.
            val branch = model.branch ?: "none"
            return when (branch) {
                "notDone" -> {
                    // This guide is always appended for notDone, whether or not it was composed.
                    val threadGuide = Block("lv.1s")
                    DoneLayout(branch, Block("pk.title"), headline, lines + threadGuide, b("en.back"))
                }
                // Every other branch leads with the delivery title + the headline + the
                // lines + the returning control.
                else -> DoneLayout(branch, b("en.title"), headline, lines, b("en.back"))
            }
        }
    }
}
