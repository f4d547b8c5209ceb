package com.soltelix.labscapture

import java.io.File
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure plan for uploading recordings: naming, batching and truncation rules.
 *
 * Naming marker contract:
 * - recording-<stamp>-auto.jsonl          in use by the recorder
 * - recording-<stamp>-auto-done.jsonl     finished and ready to upload
 * - recording-<stamp>-auto-sent.jsonl     uploaded
 */
object RecordingUpload {

    const val KEEP_SENT = 8

    const val MAX_PARTS = 12

    // Maximum characters per part.
    const val PART_BUDGET = 48_000

    const val NIKON_VENDOR_ID = 1200

    const val SENT_MARKER = "-auto-sent"
    const val SONY_VENDOR_ID = 1356

    /** Sony and Nikon cameras record on their own. */
    fun recordsOnItsOwn(usbVendorId: Int): Boolean =
        usbVendorId == SONY_VENDOR_ID || usbVendorId == NIKON_VENDOR_ID

    /** Marker of a finished log that is ready to upload. */
    const val FINISHED_MARKER = "-auto-done"

    /** Marker of a log still in use by the recorder. */
    const val AUTO_MARKER = "-auto"

    /** recording-*-auto.jsonl -> recording-*-auto-done.jsonl */
    fun finishedName(name: String): String? =
        name.takeIf { it.endsWith("$AUTO_MARKER.jsonl") }
            ?.let { it.dropLast("$AUTO_MARKER.jsonl".length) + "$FINISHED_MARKER.jsonl" }

    /**
     * recording-*-auto-done.jsonl -> recording-*-auto-sent.jsonl.
     */
    fun sentName(name: String): String? =
        name.takeIf { it.endsWith("$FINISHED_MARKER.jsonl") }
            ?.let { it.dropLast("$FINISHED_MARKER.jsonl".length) + "$SENT_MARKER.jsonl" }

    /**
     * Only finished logs qualify, because names ending in -auto or -auto-sent don't end with this
     * marker.
     */
    fun isReadyToSend(name: String): Boolean =
        name.endsWith("$FINISHED_MARKER.jsonl")

    /** Renames an in-use log to its finished name; null if the name doesn't fit or the rename fails. */
    fun markFinished(file: File): File? {
        val renamed = finishedName(file.name) ?: return null
        val target = File(file.parentFile, renamed)
        // A false result from renameTo yields null, and the file keeps its old name.
        return if (file.renameTo(target)) target else null
    }

    /** Split into chronological parts under the char budget. A line larger than the whole budget rides alone in its own part (never dropped). */
    fun split(
        lines: List<String>,
        budget: Int = PART_BUDGET,
        maxParts: Int = MAX_PARTS
    ): Parts {
        val parts = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        var size = 0
        var truncated = false
        for (line in lines) {
            // Empty lines are skipped and cost nothing against the budget.
            if (line.isEmpty()) continue
            // Each line costs its length plus one for the newline. With budget 10, "abcd" and
            // "efgh" cost exactly 10 and share a part, and a further "ij" would need 13, so it
            // starts a new part.
            if (current.isNotEmpty() && size + line.length + 1 > budget) {
                parts.add(current)
                current = mutableListOf()
                size = 0
                // The line that caused the flush is not added yet. Once maxParts parts are full,
                // it and every later line are dropped and truncated is set.
                if (parts.size == maxParts) {
                    truncated = true
                    break
                }
            }
            current.add(line)
            size += line.length + 1
        }
        if (current.isNotEmpty()) {
            if (parts.size < maxParts) parts.add(current) else truncated = true
        }
        return Parts(parts, truncated)
    }

    class Parts(val parts: List<List<String>>, val truncated: Boolean)

    /** ptp_transcript body; event_id is included only when given. */
    fun body(
        name: String,
        part: Int,
        count: Int,
        lines: List<String>,
        truncated: Boolean,
        eventId: String?
    ): JSONObject {
        val payload = JSONObject()
            .put("file", name)
            .put("part", part)
            .put("parts", count)
            .put("lines", JSONArray(lines))
        /**
         * The truncated key is present only when true.
         */
        if (truncated) payload.put("truncated", true)
        val body = JSONObject()
            .put("kind", "ptp_transcript")
            .put("device_at", Instant.now().toString())
            .put("payload", payload)
        if (eventId != null) body.put("event_id", eventId)
        return body
    }
}
