package com.soltelix.labscapture.redesign

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The live facade: builds [ClaimFacts] from the app's [ClaimSources] through [ClaimFactsBuilder]
 * (with the session [ClaimMemory]), and exposes the composed [HeroModel] for the redesign preview
 * to observe.
 */
class ClaimFactsAdapter(
    private val sources: ClaimSources,
    private val setup: () -> SetupProgress?,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    private val tickMillis: Long = 1_000L,
    seenStore: SetupStore? = null,
) {
    private val memory = ClaimMemory(seenStore)
    private val hold = HeroHold()

    // The first build runs in the constructor, so `facts` always holds a value and the memory has
    // already observed one tick before anyone collects.
    private val _facts = MutableStateFlow(ClaimFactsBuilder.build(sources, memory, setup(), clockMillis()))
    val facts: StateFlow<ClaimFacts> = _facts.asStateFlow()

    // Composed up front so `hero` has a value before [run] starts.
    private val _hero = MutableStateFlow(hold.apply(Composer.hero(_facts.value), clockMillis()))
    val hero: StateFlow<HeroModel> = _hero.asStateFlow()

    /** Re-sample the live sources and recompose the hero (driven by [run]; also called on demand). */
    fun refresh() {
        // A single clock read feeds both the build and the hold, so both judge the same instant.
        val now = clockMillis()
        val f = ClaimFactsBuilder.build(sources, memory, setup(), now)
        _facts.value = f
        _hero.value = hold.apply(Composer.hero(f), now)
    }

    /** Keep the facts and hero fresh by refreshing every [tickMillis] until cancelled. */
    suspend fun run() {
        while (true) {
            refresh()
            // The refresh comes before the delay, so the first tick is immediate; cancellation
            // takes effect at the delay.
            delay(tickMillis)
        }
    }
}
