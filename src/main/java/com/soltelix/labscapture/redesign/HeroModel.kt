/*
 * Holds a composed hero: its word block, tone, matched rule id and following lines.
 */
package com.soltelix.labscapture.redesign

/**
 * Composer.hero takes word from the first composed block and lines from the rest.
 */
data class HeroModel(val word: Block, val tone: String, val ruleId: String, val lines: List<Block>)
