package com.soltelix.labscapture

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The experiment screen's log. Every line is time-stamped and prefixed
 * "NIKON-EXP". Writers and readers may be on different threads; everything
 * here shares one lock.
 */
class ExperimentLog(
    private val now: () -> Long = System::currentTimeMillis,
    private val zone: TimeZone = TimeZone.getDefault(),
    /** Lines kept before the oldest fall off the top. */
    private val maxLines: Int = MAX_LINES,
) {
    private val entries = ArrayList<String>()
    private var dropped = 0

    /** Write one time-stamped, prefixed line and return it. */
    fun addLine(body: String): String {
        // A new formatter on every call, because SimpleDateFormat is not thread-safe. The stamp is
        // taken outside the lock, so lines written at once may be stored slightly out of time
        // order.
        val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            .apply { timeZone = zone }
            .format(Date(now()))
        val line = "$stamp NIKON-EXP $body"
        synchronized(entries) {
            entries.add(line)
            // For example, with maxLines 2000 and 2001 entries, over is 1 and the oldest line is
            // removed.
            val over = entries.size - maxLines
            if (over > 0) {
                entries.subList(0, over).clear()
                // Counted for the note in text(). Only clear() resets it.
                dropped += over
            }
        }
        return line
    }

    /** One command or one event: "<label>: <result>". */
    fun add(step: String, result: String): String = addLine("$step: $result")

    /** A copy, safe to iterate off the writing thread. */
    fun lines(): List<String> = synchronized(entries) { entries.toList() }

    /**
     * The whole log as one string, for the clipboard and the share sheet.
     * [header] comes first so a pasted log explains itself.
     */
    fun text(header: List<String>): String {
        val body: List<String>
        val falloff: Int
        // Both are read under one lock, so the dropped count matches the body it is printed with.
        synchronized(entries) { body = entries.toList(); falloff = dropped }
        val noted =
            if (falloff > 0) listOf("($falloff older line(s) were dropped to keep this log short)")
            else emptyList()
        return (header + noted + body).joinToString("\n")
    }

    /** Clear for a new run. */
    fun clear() = synchronized(entries) { entries.clear(); dropped = 0 }

    companion object {
        const val MAX_LINES = 2000
        /**
         * A 750-character line shows its first 600 characters plus "150 more characters".
         */
        const val SCREEN_LINE_MAX = 600

        /** [line] cut to [SCREEN_LINE_MAX] characters for the screen, with a
         *  note of how much was left out. */
        fun forScreen(line: String): String =
            if (line.length <= SCREEN_LINE_MAX) line
            else line.take(SCREEN_LINE_MAX) + " ... (" + (line.length - SCREEN_LINE_MAX) +
                " more characters; the full line is in Share log and Copy log)"
    }
}
