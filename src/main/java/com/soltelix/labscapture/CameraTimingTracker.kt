package com.soltelix.labscapture

/**
 * Pure burst analysis for the camera-import timing diagnostic.
 *
 * A **burst** is one contiguous period of import activity: it starts when photos are first seen or
 * delivered and ends after [QUIET_MS] without activity. A gap longer than [GAP_MS] between photos
 * closes one burst and opens the next.
 *
 * Bursts with fewer than two photos are dropped.
 *
 * The tracker is deliberately clock-free — every call takes the current time — so it is unit-testable
 * as pure data and the clock source is the caller's choice.
 */
class CameraTimingTracker(
    private val gapMs: Long = GAP_MS,
    private val quietMs: Long = QUIET_MS,
) {
    /**
     * The counters below mean something only while open is true; touch resets them when a burst
     * opens.
     */
    private var open = false
    private var plugInMs: Long? = null      // this connection's connect -> first cable photo time, if known
    private var plugInSent = false          // whether that time was already reported
    /**
     * Null outside a connection, so deliveries then never set a plug-in time.
     */
    private var openedAt: Long? = null
    private var startMs = 0L
    private var lastMs = 0L
    private var seen = 0
    private var imported = 0
    private var peakDepth = 0
    private var peakHeap = 0L

    /** The camera was connected at [atMs]: closes any still-open burst and resets the plug-in
     *  measurement for this connection. */
    fun connectionOpened(atMs: Long): TimingBurst? {
        val finished = closeBurst()             // a previous connection's tail
        openedAt = atMs
        plugInMs = null
        plugInSent = false
        return finished
    }

    /** [n] photos were seen on the camera. */
    fun seen(n: Int, nowMs: Long, heapMb: Long = 0): TimingBurst? {
        // A count of zero or below is ignored and neither opens nor extends a burst.
        if (n <= 0) return null
        // The rollover runs before touch, so the late photo starts the new burst. Example: last
        // photo at 0 and this one at 6,000 closes the old burst, and the new one starts at 6,000.
        val finished = rollOverIfStale(nowMs)
        touch(nowMs)
        seen += n
        peakHeap = maxOf(peakHeap, heapMb)
        return finished
    }

    /** A photo was delivered; with [cable] the first one after connect sets the plug-in time. */
    fun delivered(nowMs: Long, queueDepth: Int, heapMb: Long, cable: Boolean = true): TimingBurst? {
        val finished = rollOverIfStale(nowMs)
        touch(nowMs)
        imported += 1
        peakDepth = maxOf(peakDepth, queueDepth)
        peakHeap = maxOf(peakHeap, heapMb)
        if (cable) {
            val opened = openedAt
            // Only the first cable delivery per connection sets it; a clock earlier than the
            // connect time gives 0.
            if (plugInMs == null && opened != null) plugInMs = (nowMs - opened).coerceAtLeast(0)
        }
        return finished
    }

    /**
     * Close the burst when nothing has happened for [quietMs].
     * Returns the finished burst — or null when nothing was in progress, or when the burst was too
     * small to be worth a report.
     */
    fun tick(nowMs: Long): TimingBurst? =
        if (open && nowMs - lastMs >= quietMs) closeBurst() else null

    /** The camera is gone: close whatever burst was running. */
    fun disconnected(): TimingBurst? {
        // Clearing this stops later deliveries from measuring a plug-in time against a camera that
        // is gone.
        val finished = closeBurst()
        openedAt = null
        return finished
    }

    /** True while a burst is open. */
    val inBurst: Boolean get() = open

    private fun rollOverIfStale(nowMs: Long): TimingBurst? =
        if (open && nowMs - lastMs >= gapMs) closeBurst() else null

    private fun touch(nowMs: Long) {
        if (!open) {
            open = true
            startMs = nowMs; seen = 0; imported = 0; peakDepth = 0; peakHeap = 0
        }
        lastMs = nowMs
    }

    private fun closeBurst(): TimingBurst? {
        if (!open) return null
        open = false
        // Seen and imported are counted separately, so the larger is taken as the photo count.
        val photoCount = maxOf(seen, imported)
        // Examples: 2 imported, or 3 seen with 0 imported, is reported; 1 seen with 1 imported, or
        // 1 seen alone, is dropped.
        val meaningful = imported >= 2 || (seen > imported && seen >= 2)
        if (!meaningful) return null        // single photo: drop, nothing to say
        // The plug-in time goes out once per connection; a dropped burst leaves it unsent for the
        // next one.
        val plug = if (plugInSent) null else plugInMs
        if (plug != null) plugInSent = true
        return TimingBurst(
            seen = photoCount,
            imported = imported,
            durationMs = (lastMs - startMs).coerceAtLeast(0),
            peakQueueDepth = peakDepth,
            heapPeakMb = peakHeap,
            plugInToFirstPhotoMs = plug,
        )
    }

    companion object {
        /** A gap at least this long between photos splits one burst into two. */
        const val GAP_MS = 5_000L
        /** No activity for this long closes the open burst. */
        const val QUIET_MS = 10_000L
    }
}
