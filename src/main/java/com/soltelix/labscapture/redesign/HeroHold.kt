package com.soltelix.labscapture.redesign

/**
 * The hero hold-last-bad: once the headline has degraded to BAD, keep showing it for
 * [holdMillis]. Pure over the clock (injected).
 */
class HeroHold(private val holdMillis: Long = 2000) {
    private var lastBad: HeroModel? = null
    private var lastBadAt: Long = 0

    fun apply(model: HeroModel, nowMillis: Long): HeroModel {
        // Each bad model restarts the hold window.
        if (model.tone == "bad") { lastBad = model; lastBadAt = nowMillis; return model }
        val held = lastBad
        // With bad at 1000 and hold 2000, 2999 still returns the held model. At 3000 the new model
        // is returned and the hold is cleared.
        return if (held != null && nowMillis - lastBadAt < holdMillis) held else model.also { lastBad = null }
    }
}
