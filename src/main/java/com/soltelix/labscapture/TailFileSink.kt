/*
 * Each line passed to accept is stamped with the time of day, cleaned by prepare and queued. A
 * daemon thread appends queued lines to the tail file in batches. Without that thread, only
 * flushNow writes lines out. Append errors are ignored.
 */
package com.soltelix.labscapture

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue

/**
 * Queues timestamped, scrubbed log lines and appends them to the tail file
 * in batches from a background daemon thread.
 */
class TailFileSink(private val tail: TailFile, startThread: Boolean = true) {
    private val queue = LinkedBlockingQueue<String>()
    init {
        if (startThread) Thread({
            val batch = ArrayList<String>()
            while (true) {
                batch.clear()
                // If take is interrupted, the null result makes the loop wait again instead of
                // ending the thread.
                val first = try { queue.take() } catch (e: Throwable) { null } ?: continue
                batch.add(first)
                // Each batch holds the line that woke the thread plus up to 200 more, so at most
                // 201 lines.
                queue.drainTo(batch, 200)
                try { tail.append(batch) } catch (e: Throwable) {}
            }
        }, "smplabs-tail").apply { isDaemon = true; start() }
    }
    fun flushNow() { val rest=ArrayList<String>(); queue.drainTo(rest); if(rest.isNotEmpty()) try{ tail.append(rest) }catch(e: Throwable){} }
    fun accept(line: String) {
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        queue.offer("$time ${prepare(line)}")
    }
    companion object {
        const val MAX_LINE = 1_000
        /**
         * Line breaks become spaces before scrubbing, so each entry stays on a single file line;
         * the result is capped at MAX_LINE characters.
         */
        fun prepare(line: String): String =
            TelemetryPolicy.scrub(line.replace('\n', ' ').replace('\r', ' ')).take(MAX_LINE)
    }
}
