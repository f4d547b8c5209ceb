package com.soltelix.labscapture.redesign

/** One numbered row of a setup guide. */
data class SetupStep(
    val number: Int,
    val state: StepState,
    val title: Block,
    val detail: Block? = null,
    val instruction: Block? = null,
    val waiting: Block? = null,
)
