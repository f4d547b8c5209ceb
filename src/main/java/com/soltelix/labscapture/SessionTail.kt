package com.soltelix.labscapture

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The previous-session tail's lifecycle. A session is "unclean" when its successor starts without a
 * recorded shutdown.
 *
 * The tail is restricted to that previous session by rotation: the live log is moved aside at launch
 * after an unclean session and deleted otherwise.
 */
object SessionTail {
    const val CURRENT_FILE = "session-tail.log"

    @Volatile private var flags: FlagStore? = null
    const val PREVIOUS_FILE = "session-tail-previous.log"

    const val MAX_TRIES = 3
    const val OPEN_KEY = "sessionTail.open"
    const val PENDING_KEY = "sessionTail.pending"
    const val TRIES_KEY = "sessionTail.tries"
    const val STARTED_KEY = "sessionTail.startedAt"
    const val PENDING_STARTED_KEY = "sessionTail.pendingStartedAt"
    const val CRASH_FILE = "crash.log"

    /**
     * Runs once at launch. Returns whether the previous session ended without shutting down.
     * A new unclean session replaces any leftover pending record; otherwise a pending record is kept.
     */
    fun launch(
        d: FlagStore,
        nowMs: Long,
    ): Boolean {
        // OPEN_KEY is still set only if no backgrounded() call ran after the last launch or
        // foregrounding, so the prior session never shut down.
        val previousOneDidNotClose = d.bool(OPEN_KEY)
        if (previousOneDidNotClose) {
            d.setBool(PENDING_KEY, true)
            d.setInt(TRIES_KEY, 0)
            d.setLong(PENDING_STARTED_KEY, d.long(STARTED_KEY))
        }
        d.setBool(OPEN_KEY, true)
        d.setLong(STARTED_KEY, nowMs)
        return previousOneDidNotClose
    }

    /** The session is ending cleanly: a clean exit must not trigger the next launch's capture. */
    fun backgrounded(d: FlagStore) = d.setBool(OPEN_KEY, false)

    fun foregrounded(d: FlagStore) = d.setBool(OPEN_KEY, true)

    /**
     * After MAX_TRIES attempted() calls without sent(), the record stays pending but is never
     * sent. Only the next unclean launch resets the count.
     */
    fun shouldSend(d: FlagStore) = d.bool(PENDING_KEY) && d.int(TRIES_KEY) < MAX_TRIES

    /** Counts an attempt before the work, so a send that keeps failing is given up after [MAX_TRIES]. */
    fun attempted(d: FlagStore) = d.setInt(TRIES_KEY, d.int(TRIES_KEY) + 1)

    fun sent(d: FlagStore) {
        d.setBool(PENDING_KEY, false)
        d.setInt(TRIES_KEY, 0)
    }

    /** An unclean prior session keeps what it had written (the previous tail); everything else is dropped. */
    fun rotate(
        current: File,
        previous: File,
        previousOneDidNotClose: Boolean,
    ) {
        // Any I/O failure here is swallowed, so install still goes on to attach the sink.
        runCatching {
            if (previousOneDidNotClose && current.exists()) {
                // The older previous tail is dropped, so only the latest unclean session is kept.
                previous.delete()
                // renameTo can fail and return false. In that case the log is copied instead and
                // the original removed.
                if (!current.renameTo(previous)) {
                    current.copyTo(previous, overwrite = true)
                    current.delete()
                }
            } else {
                current.delete()
            }
        }
    }

    /**
     * Starts this session's tail, moving a previous unclean session's log aside so it can be reported.
     * Runs only once per process.
     */
    fun install(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // Concurrent or repeated calls install only once. The flag is set even if the body below
        // fails, so a failed install is never retried.
        if (!installedOnce.compareAndSet(false, true)) return
        runCatching {
            val appContext = context.applicationContext
            val flags = PrefsFlagStore(appContext.getSharedPreferences("smplabs.sessiontail", Context.MODE_PRIVATE))
            val previousDied = launch(flags, nowMs)
            val dir = appContext.filesDir
            rotate(File(dir, CURRENT_FILE), File(dir, PREVIOUS_FILE), previousDied)

            // Publish the flags for the lifecycle callbacks, then attach the sink to this session's log.
            this.flags = flags
            val tail = TailFile(File(dir, CURRENT_FILE))
            Tlog.attachSink(TailFileSink(tail))
        }
    }

    private val installedOnce = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Track foreground transitions, so a process death while backgrounded (swipe-away) is never reported. */
    fun onStop() {
        // Before install publishes the flags, transitions are ignored.
        flags?.let(::backgrounded)
    }

    fun onStart() {
        flags?.let(::foregrounded)
    }

    /** The stores the process-wide callback consults; null until [install] has run. */
    fun processFlags(): FlagStore? = flags
}
