package com.soltelix.labscapture

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logs that survive the process being killed. Two outputs:
 *
 *  - A bounded in-memory ring of recent lines (up to [RING_LIMIT], via [d]/[w]).
 *  - An uncaught-exception crash log at `filesDir/crash.log`, written from inside the
 *    process before it dies, including the heap usage at that moment.
 */
object Tlog {
    private const val TAG = "smplabs"
    private const val RING_LIMIT = 300

    private val ring = ArrayDeque<String>()

    /** Where lines also go once a session tail is attached (SessionTail.install). */
    @Volatile private var sink: TailFileSink? = null

    fun attachSink(sink: TailFileSink) { this.sink = sink }

    private fun remember(line: String) {
        // The sink gets the line outside the ring's lock, so a slow sink does not block readers of
        // recent().
        sink?.accept(line)
        synchronized(ring) {
            ring.addLast(line)
            // Beyond 300 lines the oldest are dropped.
            while (ring.size > RING_LIMIT) ring.removeFirst()
        }
    }

    /** Most recent [count] lines, oldest first. */
    fun recent(count: Int): List<String> = synchronized(ring) { ring.takeLast(count) }

    /** Debug + remember. */
    fun d(message: String) {
        Log.d(TAG, message)
        remember(message)
    }

    /** Warn + remember. */
    fun w(message: String, error: Throwable? = null) {
        if (error != null) Log.w(TAG, message, error) else Log.w(TAG, message)
        // The ring keeps only the error's message, not its stack trace.
        remember(if (error != null) "$message: ${error.message}" else message)
    }

    /**
     * Install the process-wide crash handler; later calls do nothing.
     * Chains the previous handler so the system crash dialog / process death still happen.
     */
    fun installCrashRecorder(context: Context) {
        // Later calls return here, so the handler never chains to itself.
        if (recorderInstalled) return
        recorderInstalled = true
        val dir = context.filesDir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val log = File(dir, "crash.log")
                // Cap so a crash loop can't fill the device.
                if (log.length() > 1_048_576) log.delete()
                val buf = StringWriter()
                error.printStackTrace(PrintWriter(buf))
                // Whole megabytes, rounded down.
                val heapUsedMb = (Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() }) / 1_048_576
                val heapMaxMb = Runtime.getRuntime().maxMemory() / 1_048_576
                log.appendText(
                    "\n=== ${System.currentTimeMillis()} uncaught on thread ${thread.name}, " +
                        "heap ${heapUsedMb}/${heapMaxMb} MB ===\n$buf\n"
                )
            }
            previous?.uncaughtException(thread, error)
        }
    }

    private var recorderInstalled = false
}
