package com.soltelix.labscapture

/** The single source-agnostic path. Events are rate-limited per name, and a
 *  throwing send is dropped silently. */
object CameraEventReporter {
    private val tracker = CameraEventTracker()
    private val limiter = MarkerLimiter()

    /** Forgets the previous snapshot so the next one baselines silently, and
     *  records that the tether ended. */
    fun baseline() {
        tracker.baseline()
        LastCamera.memory.tetherEnded(System.currentTimeMillis()) // tether off
    }

    fun observe(
        snapshot: CameraSnapshot,
        nowMs: Long = System.currentTimeMillis(),
        send: (String, Map<String, Any?>) -> Unit,
    ) {
        // Merge any presence into the single most-recent camera memory.
        LastCamera.memory.observe(snapshot.cameraName, snapshot.cameraModelName, nowMs)
        for (event in tracker.observe(snapshot)) {
            // Null means the limiter drops this event; otherwise its value travels in the payload.
            val suppressed = limiter.admit(event.name, nowMs) ?: continue
            Tlog.d("camera_event ${event.name}: ${event.reason}")
            // A failing send is swallowed so the remaining events in this batch still go out.
            runCatching { send("camera_event", event.extra(suppressed)) }
        }
    }
}
