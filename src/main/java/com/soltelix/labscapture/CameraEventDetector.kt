/*
 * Compares the previous camera snapshot with the new one and returns the changes as named events,
 * in a fixed order: presence, first identity, the not-receiving flag, the file counters, then
 * tether failure or recovery. One call can return several events. With no previous snapshot it
 * returns nothing, so the first snapshot only sets the baseline. Every event's state and reason
 * text is scrubbed and then cut to MAX_REASON characters.
 */
package com.soltelix.labscapture

/** PURE transition detector over two immutable snapshots. The tracker that
 *  owns the previous snapshot lives elsewhere; this never mutates anything. */
object CameraEventDetector {
    /**
     * The limit is applied after scrubbing, to both the state label and the reason.
     */
    const val MAX_REASON = 200

    /**
     * sawDisconnect only changes the wording of a new presence: a camera appearing after an
     * earlier disconnect gives camera_reconnected instead of camera_connected.
     */
    fun events(previous: CameraSnapshot?, snapshot: CameraSnapshot, sawDisconnect: Boolean): List<CameraEvent> {
        // The first snapshot only BASELINES: an already-attached camera at
        // app launch is not "connected".
        val prev = previous ?: return emptyList()
        val out = mutableListOf<CameraEvent>()

        val was = prev.cameraName
        val now = snapshot.cameraName
        when {
            was == null && now != null ->
                out.add(event(snapshot, prev,
                    if (sawDisconnect) "camera_reconnected" else "camera_connected",
                    now))
            was != null && now == null ->
                out.add(event(snapshot, prev, "camera_disconnected",
                    snapshot.errorText ?: "$was went away"))
            // A camera present in both snapshots counts as a body change if its key differs or its
            // connection serial changes, for example from 3 to 4.
            was != null && now != null && (!sameKey(prev, snapshot)
                    || prev.connectionSerial != snapshot.connectionSerial) ->
                out.add(event(snapshot, prev, "camera_body_changed",
                    "from $was to $now, connection ${prev.connectionSerial} to ${snapshot.connectionSerial}"))
        }

        // First usable identity for the SAME presence: a friendlier name
        // arriving mid-session is one low-priority fact, not a body change.
        val identity = snapshot.cameraModelName
        // The model must arrive for the same presence and the same serial, so a model that appears
        // with a new connection does not give camera_identified.
        if (identity != null && prev.cameraModelName == null
            && prev.cameraName != null && snapshot.cameraName != null
            && prev.connectionSerial == snapshot.connectionSerial
        ) {
            out.add(event(snapshot, prev, "camera_identified",
                "the camera reported its own model: $identity"))
        }

        if (snapshot.notReceiving != prev.notReceiving) {
            out.add(event(snapshot, prev,
                if (snapshot.notReceiving) "not_receiving_on" else "not_receiving_off",
                if (snapshot.notReceiving) "the camera is connected but no new shots are arriving"
                else "shots are arriving again"))
        }
        // Only increases are reported: a fall from 5 to 2 gives no event.
        if (snapshot.unreadable > prev.unreadable) {
            out.add(event(snapshot, prev, "unreadable_increased",
                "unreadable files from ${prev.unreadable} to ${snapshot.unreadable}"))
        }
        if (snapshot.suspiciouslySmall > prev.suspiciouslySmall) {
            out.add(event(snapshot, prev, "suspiciously_small_increased",
                "suspiciously small files from ${prev.suspiciouslySmall} to ${snapshot.suspiciouslySmall}"))
        }
        when {
            // New or different FAILED episode.
            snapshot.kind == CameraSnapshot.Kind.FAILED
                && (prev.kind != CameraSnapshot.Kind.FAILED
                    || prev.errorText != snapshot.errorText) ->
                out.add(event(snapshot, prev, "tether_error",
                    snapshot.errorText ?: snapshot.stateLabel))
            // This fires only on leaving FAILED. A different error text while the camera is still
            // failed is caught by the first branch and gives a new tether_error.
            prev.kind == CameraSnapshot.Kind.FAILED
                && snapshot.kind != CameraSnapshot.Kind.FAILED ->
                out.add(event(snapshot, prev, "tether_recovered",
                    "was: ${prev.errorText ?: prev.stateLabel}"))
        }
        return out
    }

    /**
     * The camera falls back to the previous name, so a camera_disconnected event still names the
     * camera that left, and "none" is used only if neither snapshot has a name.
     */
    private fun event(
        snapshot: CameraSnapshot,
        prev: CameraSnapshot,
        name: String,
        reason: String,
    ): CameraEvent = CameraEvent(
        name = name,
        camera = snapshot.cameraName ?: prev.cameraName ?: "none",
        state = TelemetryPolicy.scrub(snapshot.stateLabel).take(MAX_REASON),
        reason = TelemetryPolicy.scrub(reason).take(MAX_REASON),
        unreadable = snapshot.unreadable,
        suspiciouslySmall = snapshot.suspiciouslySmall,
        identity = snapshot.identity ?: prev.identity, // carry a late identity forward
    )
}
