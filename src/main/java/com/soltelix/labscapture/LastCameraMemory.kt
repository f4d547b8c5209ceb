/*
 * Holds one camera's name, model, connection flag and last-change time under one lock; observe and
 * tetherEnded write them, and fact reads them into a report map.
 */
package com.soltelix.labscapture

import kotlin.ranges.coerceAtLeast

/** RAM-only memory of the last seen camera; used by LastCamera. */
class LastCameraMemory {
    private var name: String? = null
    private var model: String? = null
    private var connectedNow = false
    private var lastSeenMs = 0L

    @Synchronized
    fun observe(cameraName: String?, cameraModelName: String?, nowMs: Long) {
        runCatching {
            if (cameraName != null) {
                val firstSighting = cameraName != name
                name = cameraName
                // A same-name sighting without a model keeps the old model; a new name without one
                // clears it.
                model = cameraModelName ?: if (firstSighting) null else model
                lastSeenMs = nowMs
                connectedNow = true
            } else if (connectedNow) {
                // Only the first null after a connection moves the time, so it marks the
                // disconnect.
                lastSeenMs = nowMs
                connectedNow = false
            }
        }
    }

    @Synchronized
    fun tetherEnded(nowMs: Long) = observe(null, null, nowMs)

    @Synchronized
    fun fact(nowMs: Long, connectedKnown: Boolean? = null): Map<String, Any?>? = runCatching {
        val shown = name ?: return@runCatching null
        // A caller-supplied state overrides the remembered flag.
        val stillConnected = connectedKnown ?: connectedNow
        // E.g. disconnected at 60_000, asked at 65_500: 5 seconds; a backward clock gives 0.
        val secondsAgo = if (stillConnected) 0L else ((nowMs - lastSeenMs).coerceAtLeast(0L)) / 1000L
        val cleanName = DiagnosticFacts.clean(shown, 120) ?: return@runCatching null
        val fields = linkedMapOf<String, Any?>("name" to cleanName)
        model?.let { DiagnosticFacts.clean(it, 120)?.let { m -> fields["cameraModelName"] = m } }
        fields["secondsAgo"] = secondsAgo
        fields
    }.getOrNull()

    @Synchronized
    fun forgetForTests() {
        name = null
        model = null
        lastSeenMs = 0L
        connectedNow = false
    }
}
