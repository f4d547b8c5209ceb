package com.soltelix.labscapture

import java.io.File
import java.util.HashSet

/**
 * Plays a captured transcript back in place of a camera, so the phone-side pipeline can run
 * against recorded traffic with nothing plugged in.
 *
 * Matching is by opcode, never by transaction id: each request for an opcode is handed the next
 * unconsumed recorded transaction of that opcode.
 */
class PtpReplay(
    val header: PtpTranscript.Header?,
    private val entries: List<PtpTranscript.Entry>,
) {
    private val consumed = HashSet<Int>()

    /**
     * The next recorded answer for [opcode], or null if the transcript holds no unserved entry
     * for it.
     */
    fun next(opcode: Int): PtpResult? {
        // List order decides: each call serves the earliest unserved recorded entry of that
        // opcode.
        val entry = entries.firstOrNull { it.opcode == opcode && it.seq !in consumed } ?: return null
        consumed += entry.seq
        // A recorded size with no stored bytes is served as that many zero bytes; a byteCount of 0
        // gives null.
        return PtpResult(
            data = if (entry.byteCount == 0) null else entry.data ?: ByteArray(entry.byteCount),
            responseCode = entry.responseCode,
            responseParams = entry.responseParams ?: emptyList(),
        )
    }

    /** Entries not yet served. */
    val remaining: Int get() = entries.size - consumed.size

    companion object {
        fun parse(text: String): PtpReplay {
            val (header, entries) = PtpTranscript.parse(text)
            return PtpReplay(header, entries)
        }

        /**
         * Any read or parse failure gives null rather than throwing.
         */
        fun from(file: File): PtpReplay? =
            runCatching { parse(file.readText()) }.getOrNull()
    }
}
