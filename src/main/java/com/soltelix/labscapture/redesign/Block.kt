package com.soltelix.labscapture.redesign

/**
 * A renderable block: a stable identifier plus its template values.
 *
 * - `key` — stable identifier per block (e.g. `"camera.tethered.live"`).
 * - `args` — render-time template values; the values are already formatted strings.
 */
data class Block(
    val key: String,
    val args: Map<String, String> = emptyMap(),
)
