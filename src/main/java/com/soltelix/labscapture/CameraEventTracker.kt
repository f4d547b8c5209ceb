package com.soltelix.labscapture

/** Owns the baseline, the previous snapshot and the disconnect memory for
 *  the event detector. */
class CameraEventTracker {
    var previous: CameraSnapshot? = null
        private set
    var sawDisconnect = false
        private set

    fun baseline() {
        previous = null // the next snapshot baselines silently
    }

    fun observe(snapshot: CameraSnapshot): List<CameraEvent> {
        val events = CameraEventDetector.events(previous, snapshot, sawDisconnect)
        // Replaced even when no events fire, so each call compares against the immediately
        // preceding snapshot.
        previous = snapshot
        // Never reset, not even by baseline, so after the first disconnect every later connect
        // reports as a reconnect.
        if (events.any { it.name == "camera_disconnected" }) sawDisconnect = true
        return events
    }
}
