package com.soltelix.labscapture

/**
 * Builds the camera timing facts for one burst.
 *
 * Pure: the timing it is handed was captured elsewhere, so a JVM test
 * can assert every branch without standing up a camera.
 */
object CameraTiming {
    /**
     * `LinkedHashMap` keeps insertion order, so keys come out as written. A name is dropped when
     * `clean` returns null, and a missing `plugInToFirstPhotoMs` is left out rather than stored as
     * null.
     */
    fun payload(
        burst: TimingBurst,
        cameraName: String?,
        cameraModelName: String?,
    ): Map<String, Any> =
        LinkedHashMap<String, Any>().apply {
            DiagnosticFacts.clean(cameraName, 120)?.let { put("cameraName", it) }
            DiagnosticFacts.clean(cameraModelName, 120)?.let { put("cameraModelName", it) }
            burst.plugInToFirstPhotoMs?.let { put("plugInToFirstPhotoMs", it) }
            put(
                "burst",
                linkedMapOf(
                    "seen" to burst.seen,
                    "imported" to burst.imported,
                    "durationMs" to burst.durationMs,
                ),
            )
            put("peakQueueDepth", burst.peakQueueDepth)
            put("heapPeakMb", burst.heapPeakMb)
        }

    /**
     * The runtime's used-heap, in MB. Cheap - a subtraction, no
     * MemoryInfo or allocation.
     *
     * It measures what THIS app holds on the heap at that instant, never
     * what the whole device holds.
     */
    fun heapUsedMb(): Long {
        val rt = Runtime.getRuntime()
        // Integer division truncates: with 256 MB total and 200 MB free this gives 56, and under 1
        // MB used gives 0.
        return (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
    }
}
