package com.soltelix.labscapture

import java.io.File
import java.io.RandomAccessFile

/**
 * Reads the recent tail of a text file and returns the last N lines.
 * Size-capped, line-count-capped, tolerant of mid-line truncation (when
 * the read starts inside the file, the first partial line is dropped).
 *
 * Redaction: each line is scrubbed via [TelemetryPolicy.scrub] (emails and
 * phone numbers redacted). Scrubbed lines longer than [MAX_LINE_LENGTH]
 * chars are truncated.
 */
object TailReader {
    data class Result(val lines: List<String>, val error: String? = null, val modifiedMs: Long? = null)

    /** Maximum characters per returned line; longer lines are truncated after scrubbing. */
    const val MAX_LINE_LENGTH = 500

    /**
     * @param file the file to read (may not exist).
     * @param maxBytes bytes to read from the end of the file.
     * @param lines maximum number of lines to return.
     * @return [Result] with up to [lines] lines drawn from the last
     *         [maxBytes] bytes of [file]. When the window starts inside
     *         the file, the first (partial) line is discarded.
     *         Returns an empty list without error if the file is absent,
     *         and an empty list with [Result.error] populated if the read throws.
     */
    fun tail(file: File, maxBytes: Int = 32_768, lines: Int = 100): Result {
        var modifiedMs: Long? = null
        return try {
            // An absent file returns with no error and no modifiedMs.
            if (!file.exists()) return Result(emptyList())
            modifiedMs = file.lastModified()
            RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                // For example, length 50,000 and maxBytes 32,768 give start 17,232. A smaller file
                // is read from 0.
                val start = (length - maxBytes).coerceAtLeast(0L)
                raf.seek(start)
                // length - start is at most maxBytes, so the Int conversion cannot overflow.
                val buf = ByteArray((length - start).toInt())
                raf.readFully(buf)
                // A window starting mid-character decodes the broken bytes as replacement chars,
                // but they fall in the first element, which is dropped below.
                val text = String(buf, Charsets.UTF_8)
                val all = text.split("\n").toMutableList()
                // Skip only the first partial line when `start` cut mid-line.
                // When `start == 0` the first element is a genuine line start
                // and must not be dropped.
                if (start > 0L && all.isNotEmpty()) all.removeAt(0)
                // A trailing newline leaves an empty last element. Removing it keeps that element
                // out of the line count.
                if (all.isNotEmpty() && all.last().isEmpty()) all.removeAt(all.size - 1)
                // takeLast runs before scrubbing, so only returned lines pay the regex cost.
                Result(all.takeLast(lines).map { TelemetryPolicy.scrub(it).take(MAX_LINE_LENGTH) }, modifiedMs = modifiedMs)
            }
        } catch (ex: Exception) {
            // Uses the exception class name when there is no message. modifiedMs is kept if it was
            // read before the failure.
            Result(emptyList(), "${file.name}: ${ex.message ?: ex.javaClass.simpleName}", modifiedMs)
        }
    }
}
