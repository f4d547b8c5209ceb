/*
 * Carries one screen's keys and render blocks, with an optional branch, hero word and tone.
 */
package com.soltelix.labscapture.redesign

data class ScreenModel(
    val screen: String,
    val keys: List<String>,
    val blocks: List<Block>,
    val branch: String?,
    val heroWordKey: String?,
    val tone: String?,
    val tags: List<String>,
    val errors: List<String>,
)
