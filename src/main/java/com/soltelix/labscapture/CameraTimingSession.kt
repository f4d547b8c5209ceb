package com.soltelix.labscapture

/**
 * Wires [CameraTimingTracker]'s burst analysis to the app: flushes finished bursts, caps how often
 * reports are sent (at most one every [MIN_GAP_MS], newest-only; a connect, disconnect or shutdown
 * sends the pending report immediately), and arms the quiet timer.
 *
 * Every public entry point is synchronized and swallows its own failures. All timing uses [clock] so
 * the logic can be faked in tests.
 */
class CameraTimingSession(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val heapMb: () -> Long = { CameraTiming.heapUsedMb() },
    private val schedule: (delayMs: Long, action: () -> Unit) -> () -> Unit =
        { _, _ -> {} },          // returns a cancel function
    private val identity: () -> Pair<String?, String?> = { null to null },
    private val tracker: CameraTimingTracker = CameraTimingTracker(),
) {
    /** Receives each report as a status name plus its attributes. Its failures are ignored. */
    @Volatile var send: ((status: String, attributes: Map<String, Any>) -> Unit)? = null

    // Null means nothing has been sent on this connection yet, so the next report goes out at once
    // without waiting for the gap.
    private var lastSentAt: Long? = null
    private var pending: TimingBurst? = null
    private var cancelFlush: (() -> Unit)? = null
    private var cancelTimer: (() -> Unit)? = null
    /** Storage handles already counted as seen on this connection, so a handle counts only once. */
    private val seenHandles = HashSet<Long>()

    /** The camera was just connected — close any open burst, send what is pending and reset the
     *  per-connection state (report gap, seen handles, plug-in measurement). */
    @Synchronized
    fun connectionOpened(atMs: Long = clock()) {
        guard {
            emit(tracker.connectionOpened(atMs))
            flush(force = true)                  // a previous session's report mustn't linger past reconnect
            lastSentAt = null
            seenHandles.clear()                   // handles are per connection; don't carry one over
            rearm()
        }
    }

    /** A photo with storage `handle` was seen; counts once per handle this connection (repeated calls
     *  on the same handle are ignored). Use [seen] for a capture event with no handle. */
    @Synchronized
    fun seenHandle(handle: Long) = guard {
        // add returns false for a handle already in the set, so a repeat neither counts nor emits.
        val newHandle = seenHandles.add(handle)
        if (newHandle) emit(tracker.seen(1, clock(), heapMb()))
        rearm()
    }

    /** [n] photos were seen on the camera. */
    @Synchronized
    fun seen(n: Int) = guard { emit(tracker.seen(n, clock(), heapMb())); rearm() }

    /** A photo just landed. [cable] lets it set the plug-in-to-first-photo time. */
    @Synchronized
    fun delivered(queueDepth: Int, cable: Boolean = true) =
        guard { emit(tracker.delivered(clock(), queueDepth, heapMb(), cable)); rearm() }

    /** The camera detached — close out the burst now (nothing will come to close it by time). */
    @Synchronized
    fun disconnected() = guard { emit(tracker.disconnected()); flush(force = true); rearm() }

    /** Final stop: closes the burst, sends what is pending and cancels both timers. */
    @Synchronized
    fun shutdown() = guard {
        emit(tracker.disconnected())
        flush(force = true)
        cancelTimer?.invoke(); cancelTimer = null
        cancelFlush?.invoke(); cancelFlush = null
        seenHandles.clear()
    }

    /** Closes the burst once it has been quiet long enough; scheduled by [rearm] while a burst is open. */
    @Synchronized
    fun quietCheck() = guard { emit(tracker.tick(clock())); rearm() }

    private fun rearm() {
        cancelTimer?.invoke(); cancelTimer = null
        // The 250 ms margin makes the check run after the quiet window has fully passed, so tick
        // closes the burst rather than returning null; with no open burst no timer is left armed.
        if (tracker.inBurst) cancelTimer = schedule(CameraTimingTracker.QUIET_MS + 250) { quietCheck() }
    }

    private fun emit(burst: TimingBurst?) {
        burst ?: return
        // A newer burst without a plug-in time keeps the one of the pending burst it replaces.
        val plugToFirst = burst.plugInToFirstPhotoMs
            ?: pending?.plugInToFirstPhotoMs
        // Newest-only: an unsent pending burst is replaced here and only its plug-in time
        // survives.
        pending = burst.copy(plugInToFirstPhotoMs = plugToFirst)
        flush(force = false)
    }

    private fun flush(force: Boolean) {
        val burst = pending ?: return
        val now = clock()
        val last = lastSentAt
        // Example: last report at 0 and now at 20,000 means the burst is held and a send is
        // scheduled 60,000 - 20,000 + 50 = 40,050 ms later.
        if (!force && last != null && now - last < MIN_GAP_MS) {
            // Too soon since the last report: hold this (newest) burst and send it once the gap clears.
            if (cancelFlush == null) {
                cancelFlush = schedule(MIN_GAP_MS - (now - last) + 50) { flushDue() }
            }
            return
        }
        // A forced send cancels any delayed one, so no later timer fires for a burst that has
        // already gone out.
        cancelFlush?.invoke(); cancelFlush = null
        pending = null
        // The gap starts when the report is built, so a sender that throws still counts as a send.
        lastSentAt = now
        val (name, model) = identity()
        val payload = CameraTiming.payload(burst, name, model)
        // Logged regardless of delivery.
        Tlog.d("camera_timing: seen ${burst.seen}, imported ${burst.imported}, ${burst.durationMs} ms, peak queue ${burst.peakQueueDepth}, heap ${burst.heapPeakMb} MB")
        // A failing sender must not break the caller.
        runCatching { send?.invoke("camera_timing", payload) }
    }

    // Clearing cancelFlush first lets flush schedule again if the gap has still not cleared when
    // this runs.
    @Synchronized private fun flushDue() = guard { cancelFlush = null; flush(force = false) }

    // Any exception from the tracker, identity, the payload or the scheduler stops here; callers
    // never see one.
    private inline fun guard(block: () -> Unit) { runCatching(block) }

    companion object {
        /** Minimum time between two sent reports. */
        const val MIN_GAP_MS = 60_000L
    }
}
