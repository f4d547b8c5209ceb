package com.soltelix.labscapture

/**
 * In-memory, never-persisted experiment state for a session.
 *
 *  - NORMAL:          holding=false, pending=false, sessionless=false
 *  - HOLDING_ABSENCE: holding=true
 *  - PENDING_NO_SESSION: pending=true
 *  - SESSIONLESS:     sessionless=true, holding=true
 *
 * All states end via [backToNormal] or [onCableOut]; [onTeardown] clears
 * everything except a still-pending request.
 */
class SessionExperimentState(
    /** Called whenever [needsAttention] flips. */
    private val onAttentionChanged: (Boolean) -> Unit = {},
) {
    // Other classes can read this, but only the methods below change it.
    @Volatile var holding = false
        private set
    // Volatile because the getters read these flags from other threads without taking the lock.
    @Volatile private var pending = false
    @Volatile private var sessionless = false

    /** True while a no-session request is pending or the session is sessionless. */
    val withoutSession: Boolean get() = pending || sessionless

    /** True iff any of the experiment states is active. */
    val needsAttention: Boolean get() = holding || pending || sessionless

    // Synchronized so the compare-and-set on lastAnnounced is atomic and each flip is reported
    // once. The callback runs while this monitor is held.
    @Synchronized
    private fun announce() {
        val now = needsAttention
        if (now != lastAnnounced) {
            lastAnnounced = now
            onAttentionChanged(now)
        }
    }

    // Starts false to match the all-clear initial state, so no callback fires until something
    // becomes active.
    private var lastAnnounced = false

    fun beginHold() { holding = true; announce() }

    /** Marks a no-session request as pending. */
    fun requestNoSession() { pending = true; announce() }

    /** Consumes the pending request, making the session sessionless and
     *  holding. Returns false when no request was pending. */
    @Synchronized
    fun takeNoSession(): Boolean {
        // The check and clear share the monitor, so two callers cannot both consume one request.
        if (!pending) return false
        pending = false
        sessionless = true
        // A sessionless session is also holding, which keeps loopMayPoll false until backToNormal
        // or onCableOut.
        holding = true
        announce()
        return true
    }

    /** Clears all three states. */
    fun backToNormal() { holding = false; pending = false; sessionless = false; announce() }

    /** Cable-out clears all three states, same as [backToNormal]. */
    fun onCableOut() { backToNormal() }

    /** Session teardown clears holding and sessionless but keeps a
     *  still-pending request. */
    fun onTeardown() { holding = false; sessionless = false; announce() }

    /** Loop poll gate: false while holding. */
    val loopMayPoll: Boolean get() = !holding

    /** Negotiation may send only while no request is pending. */
    val negotiationMaySend: Boolean get() = !pending

    /** Teardown may send close only when neither pending nor sessionless. */
    val teardownMaySendClose: Boolean get() = !pending && !sessionless
}
