/*
 * Turns the tail and crash read results into one JSON payload kept under a character limit. build
 * asks make for a full payload and, while its serialized text is too long, drops older tail lines
 * and tries again. make trims the crash lines and adds optional fields only when their values
 * exist.
 */
package com.soltelix.labscapture

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Builds the previous-session tail payload, dropping the oldest tail lines until it fits [MAX_CHARS]. */
object SessionTailPayload {
    const val MAX_CHARS = 40_000

    fun build(
        tail: TailReader.Result,
        crash: TailReader.Result,
        startedAtMs: Long,
        now: Instant,
    ): JSONObject {
        var lines = tail.lines
        var payload = make(tail, lines, crash, startedAtMs, now)
        // Each pass drops the oldest quarter of the lines, at least one: 100 lines become 75, then
        // 57, then 43. Once the tail is empty, the payload is returned even if the crash lines
        // still keep it over the limit.
        while (payload.toString().length > MAX_CHARS && lines.isNotEmpty()) {
            lines = lines.drop(maxOf(1, lines.size / 4))
            payload = make(tail, lines, crash, startedAtMs, now)
        }
        return payload
    }

    private fun make(
        tail: TailReader.Result,
        lines: List<String>,
        crash: TailReader.Result,
        startedAtMs: Long,
        now: Instant,
    ): JSONObject {
        // A crash log longer than 30 lines keeps only its 12 first and 18 last lines.
        var crashLines = crash.lines
        if (crashLines.size > 30) crashLines = crashLines.take(12) + crashLines.takeLast(18)
        val p =
            JSONObject()
                .put("platform", "android")
                .put("tail", JSONArray(lines))
                .put("tailLineCount", lines.size)
                .put("sentAt", now.toString())
                .put("crashLines", JSONArray(crashLines))
        lines.firstOrNull()?.let { p.put("firstLine", it) }
        // A start time of zero or less leaves the field out rather than reporting the epoch.
        if (startedAtMs > 0) p.put("previousSessionStartedAt", Instant.ofEpochMilli(startedAtMs).toString())
        tail.error?.let { p.put("tailReadError", it) }
        crash.error?.let { p.put("crashReadError", it) }
        tail.modifiedMs?.let { p.put("tailFileModified", Instant.ofEpochMilli(it).toString()) }
        crash.modifiedMs?.let { p.put("crashFileModified", Instant.ofEpochMilli(it).toString()) }
        return p
    }
}
