package com.soltelix.labscapture

/**
 * The Print copies control: a row of preset values plus fewer/more limits.
 * The count never goes below [MIN] and never above [MAX].
 */
object CopiesChips {
    const val MIN = 1
    /**
     * Matches STEPPER's maxCopies; BUTTONS stops at 6, so canMore alone does not cap that layout.
     */
    const val MAX = 20

    /** The tap-row preset values, for the gallery's copies control. */
    val values: List<Int> = listOf(1, 2, 3, 4)

    /** True when [chip] is a preset and equals the active count. */
    fun isChosen(copies: Int, chip: Int): Boolean = chip in values && chip == copies

    /** True while the count can still go down (above [MIN]). */
    fun canFewer(copies: Int): Boolean = copies > MIN

    /** True while the count can still go up (below [MAX]). */
    fun canMore(copies: Int): Boolean = copies < MAX
}
