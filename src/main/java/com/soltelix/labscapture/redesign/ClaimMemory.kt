package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.CaptureSource

/**
 * Session memory the adapter feeds: has a camera ever connected for this event, and when did it
 * last leave. `everConnected` and `disconnectedAt` live in memory only.
 *
 * `cameraSeen` is per-event and sticky: it is kept in memory for the session and, when a
 * [SetupStore] is injected, also persisted under a key namespaced by the event id, so a new
 * event starts unseen.
 */
class ClaimMemory(private val seenStore: SetupStore? = null) {
    /**
     * This latches for the event and is only reset when the event changes.
     */
    var everConnected: Boolean = false
        private set
    var disconnectedAt: Long? = null
        private set
    /**
     * Lets disconnectedAt be set only on the connected-to-disconnected edge, not on every
     * disconnected tick.
     */
    private var wasConnected: Boolean = false
    /** Camera evidence recorded during this session for the current event. */
    private var seenInMemory: Boolean = false
    /** Event the recorded session evidence belongs to; a new event resets it. */
    private var eventId: String? = null

    /** True once camera evidence was recorded for the current event, in memory or in the store. */
    val cameraSeen: Boolean
        get() = seenInMemory ||
            eventId?.let { id -> runCatching { seenStore?.get(seenKey(id)) == "1" }.getOrDefault(false) } == true

    /**
     * Namespaced per event, so event "e1" uses "redesign.cameraSeen.e1".
     */
    private fun seenKey(id: String) = "redesign.cameraSeen.$id"

    /**
     * Fold this tick in. A connected camera, a joined Wi-Fi card, or a stored [CaptureSource] of
     * `TETHERED`/`WIFI_CARD` records `cameraSeen` for the event; a connection latches
     * `everConnected` and clears `disconnectedAt`, and a Wi-Fi join latches `wifiEverJoined`.
     * When a connection drops, `disconnectedAt` is set to [nowSeconds].
     *
     * @param storedSource the event's stored [CaptureSource], when known.
     */
    fun observe(
        eventId: String?,
        connected: Boolean,
        wifiJoined: Boolean,
        nowSeconds: Long,
        storedSource: CaptureSource? = null,
    ) {
        // Evidence is per-event: crossing into a new event clears the previous one's flags.
        if (eventId != this.eventId) {
            // The comparison includes null, so leaving an event for no event also resets
            // everything.
            this.eventId = eventId
            seenInMemory = false
            everConnected = false
            wifiEverJoined = false
            disconnectedAt = null
            wasConnected = false
        }
        // This latches even when eventId is null, but the next event change clears it.
        if (wifiJoined) wifiEverJoined = true
        val camera = connected || wifiJoined ||
            storedSource == CaptureSource.TETHERED || storedSource == CaptureSource.WIFI_CARD
        // Without an event id there is no key, so no evidence is recorded.
        if (eventId != null && camera) {
            seenInMemory = true
            // Only write when the stored flag is not already set.
            runCatching {
                // Store errors are swallowed, and seenInMemory is already true, so cameraSeen
                // still holds for this session.
                if (seenStore?.get(seenKey(eventId)) != "1") {
                    seenStore?.put(seenKey(eventId), "1")
                }
            }
        }
        if (connected) {
            everConnected = true
            disconnectedAt = null
            wasConnected = true
        } else if (wasConnected) {
            // This is the first tick seen disconnected, which can be up to one tick after the
            // actual drop.
            disconnectedAt = nowSeconds
            wasConnected = false
        }
    }

    /** A Wi-Fi join was ever seen for the current event (resets on an event change). */
    var wifiEverJoined: Boolean = false
        private set

}
