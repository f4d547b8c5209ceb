package com.soltelix.labscapture

/**
 * Process-wide, RAM-only last-camera memory used to enrich the copyable
 * diagnostic report (report-only; never changes capture).
 */
object LastCamera {

    val memory = LastCameraMemory()

    /** Adds "lastCamera" to [facts] when something has been observed; failures are ignored. */
    fun addTo(
        facts: MutableMap<String, Any?>,
        nowMs: Long,
        connectedKnown: Boolean?,
        from: LastCameraMemory = memory,
    ): MutableMap<String, Any?> {
        // Report building must not fail because of this memory, so any failure is swallowed and
        // facts is returned without the key.
        runCatching {
            from.fact(nowMs, connectedKnown)?.let { facts["lastCamera"] = it }
        }
        return facts
    }
}
