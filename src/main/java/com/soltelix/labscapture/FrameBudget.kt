package com.soltelix.labscapture

/**
 * Counts frames checked out to the bulk engine.
 *
 * Callers [acquire] before a frame is taken on and [release] once it is
 * finished with; [awaitRoomResult] waits until fewer than [max] are held.
 */
class FrameBudget(private val max: Int) {
    private val lock = Any()
    private var held = 0

    companion object {
        /** Default cap on frames held at once. */
        const val DEFAULT_MAX = 2

        /** How long a worker may wait for room. */
        const val WAIT_MS = 10_000L

        /**
         * Default cadence of the `tick` callback while waiting for room, so a
         * waiting caller can keep signalling that it is alive.
         */
        const val KEEPALIVE_TICK_MS = 2_000L
    }

    /** Frames currently checked out. */
    val inFlight: Int
        get() = synchronized(lock) { held }

    /**
     * Returns the count held before this call. It never checks max, so the cap holds only if
     * callers wait for room first.
     */
    fun acquire(): Int = synchronized(lock) { held++ }

    fun release() {
        synchronized(lock) {
            // The guard stops an unmatched release from pushing held below zero.
            if (held > 0) held--
        }
    }

    /**
     * How [awaitRoomResult] returned: the budget made room ([ROOM]), the
     * timeout ran out with it still full ([TIMED_OUT]), or `keepWaiting`
     * asked to stop ([CANCELLED]).
     */
    enum class RoomResult { ROOM, TIMED_OUT, CANCELLED }

    /**
     * Polls until [inFlight] drops below [max] or [timeoutMs] elapses. Returns
     * `true` only when there is room; `false` covers both a timeout and a
     * cancellation.
     *
     * [keepWaiting] is polled every round; once it returns `false` the wait is
     * cancelled. [tick] fires at most once per [tickEveryMs] of [now] while
     * the wait goes on.
     */
    fun awaitRoom(
        timeoutMs: Long,
        pollMs: Long = 25L,
        now: () -> Long = System::currentTimeMillis,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        keepWaiting: () -> Boolean = { true },
        tickEveryMs: Long = KEEPALIVE_TICK_MS,
        tick: () -> Unit = {},
    ): Boolean = awaitRoomResult(timeoutMs, pollMs, now, sleep, keepWaiting, tickEveryMs, tick) == RoomResult.ROOM

    /** Finer-grained twin of [awaitRoom] for callers that must tell a
     *  cancellation apart from a timeout (see [RoomResult]). */
    fun awaitRoomResult(
        timeoutMs: Long,
        pollMs: Long = 25L,
        now: () -> Long = System::currentTimeMillis,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
        keepWaiting: () -> Boolean = { true },
        tickEveryMs: Long = KEEPALIVE_TICK_MS,
        tick: () -> Unit = {},
    ): RoomResult {
        val start = now()
        val deadline = start + timeoutMs
        // The sentinel makes the first round that finds no room always tick.
        var lastTick = Long.MIN_VALUE
        while (true) {
            val room = synchronized(lock) { held < max }
            if (room) return RoomResult.ROOM
            // Checked after the room check, so room found at the same moment
            // as a cancellation still wins.
            if (!keepWaiting()) return RoomResult.CANCELLED
            val t = now()
            // With timeoutMs 0, there is one room check and then TIMED_OUT, with no sleep and no
            // tick.
            if (t >= deadline) return RoomResult.TIMED_OUT
            // With the defaults of 2000 and 25 ms polls, tick fires at the start and then about
            // every 80 polls. Gaps are measured with now, so a sleep that overruns does not cause
            // extra ticks.
            if (lastTick == Long.MIN_VALUE || (t - lastTick) >= tickEveryMs) {
                lastTick = t
                tick()
            }
            // The deadline is read from now each round, not counted from sleeps, so an overrunning
            // sleep cannot stretch the timeout.
            sleep(pollMs)
        }
    }
}
