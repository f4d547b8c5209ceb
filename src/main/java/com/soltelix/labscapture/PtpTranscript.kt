/*
 * Converts captured PTP transactions to newline-delimited JSON and reads them back. Callers build
 * entries with entry, which hashes the full payload and inlines it only up to INLINE_LIMIT bytes.
 * They then write one header line with encodeHeader and one line per transaction with encodeEntry.
 * parse reverses this by sending each line to Header.fromJson or Entry.fromJson by its top-level
 * key, so each toJson and fromJson pair must use the same key names.
 */
package com.soltelix.labscapture

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * The PTP capture buffer as line-delimited text. Two record kinds:
 *  - `{"header":{...}}`
 *  - `{"entry":{...}}`  — one per transaction
 *
 * Raw response `data` over [INLINE_LIMIT] is elided to its sha256 + byte count.
 */
object PtpTranscript {

    /** Raw response payloads larger than this note sha + byteCount instead of inlining. */
    const val INLINE_LIMIT = 4096

    data class Header(
        val app: String,
        val device: String,
        val system: String,
        val body: String,
        val startedAt: String,
    ) {
        /**
         * Keys match Header.fromJson; any key missing on read comes back as an empty string
         * through optString.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("app", app)
            put("device", device)
            put("system", system)
            put("body", body)
            put("startedAt", startedAt)
        }

        companion object {
            fun fromJson(o: JSONObject): Header = Header(
                app = o.optString("app"),
                device = o.optString("device"),
                system = o.optString("system"),
                body = o.optString("body"),
                startedAt = o.optString("startedAt"),
            )
        }
    }

    /**
     * JSON carries `params`/`responseParams` as plain numbers.
     */
    data class Entry(
        val seq: Int,
        val at: String,
        val label: String,
        val opcode: Int,
        val params: List<Long>,
        val responseCode: Int?,
        val byteCount: Int,
        val sha256: String,
        val data: ByteArray?,
        val errorText: String?,
        val milliseconds: Int,
        val transactionId: Long? = null,
        val responseParams: List<Long>? = null,
    ) {
        /**
         * Nullable fields are written only when set, so readers see an absent key instead of JSON
         * null; fromJson maps both cases back to null.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("seq", seq)
            put("at", at)
            put("label", label)
            put("opcode", opcode)
            put("params", JSONArray().apply { for (p in params) put(p) })
            responseCode?.let { put("responseCode", it) }
            put("byteCount", byteCount)
            put("sha256", sha256)
            // Payload bytes are stored as standard Base64 text; entries built by entry leave data
            // null above INLINE_LIMIT, so the key is then absent.
            data?.let { put("data", Base64.getEncoder().encodeToString(it)) }
            errorText?.let { put("errorText", it) }
            put("milliseconds", milliseconds)
            transactionId?.let { put("transactionId", it) }
            responseParams?.let { list -> put("responseParams", JSONArray().apply { for (p in list) put(p) }) }
        }

        /**
         * Payload bytes are compared by content, not array identity, and at, milliseconds,
         * transactionId and responseParams are left out, so captures differing only in those
         * fields compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Entry) return false
            return seq == other.seq && label == other.label &&
                opcode == other.opcode && params == other.params &&
                responseCode == other.responseCode && byteCount == other.byteCount &&
                sha256 == other.sha256 &&
                (data?.contentEquals(other.data ?: ByteArray(0)) ?: (other.data == null)) &&
                errorText == other.errorText
        }

        /**
         * Uses only seq and opcode, which equals also compares, so equal entries always hash
         * alike.
         */
        override fun hashCode(): Int = seq * 31 + opcode

        companion object {
            /**
             * Plain numeric and string fields fall back to 0 or an empty string, while optional
             * fields become null when the key is missing or explicitly null.
             */
            fun fromJson(o: JSONObject): Entry = Entry(
                seq = o.optInt("seq"),
                at = o.optString("at"),
                label = o.optString("label"),
                opcode = o.optInt("opcode"),
                params = longs(o.optJSONArray("params")),
                responseCode = if (o.has("responseCode") && !o.isNull("responseCode")) {
                    o.getInt("responseCode")
                } else null,
                byteCount = o.optInt("byteCount"),
                sha256 = o.optString("sha256"),
                data = if (o.has("data") && !o.isNull("data")) {
                    // Text that is not valid Base64 gives null data instead of failing the whole
                    // entry.
                    runCatching { Base64.getDecoder().decode(o.getString("data")) }.getOrNull()
                } else null,
                errorText = if (o.has("errorText") && !o.isNull("errorText")) {
                    o.getString("errorText")
                } else null,
                milliseconds = o.optInt("milliseconds"),
                transactionId = if (o.has("transactionId") && !o.isNull("transactionId")) {
                    o.getLong("transactionId")
                } else null,
                responseParams = o.optJSONArray("responseParams")?.let(::longs),
            )

            /**
             * A missing params array becomes an empty list and a non-numeric element reads as 0; a
             * missing responseParams never reaches here and stays null.
             */
            private fun longs(a: JSONArray?): List<Long> =
                if (a == null) emptyList() else (0 until a.length()).map { a.optLong(it) }
        }
    }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte prints as two lowercase hex digits, with negative bytes shown unsigned (-1
        // becomes ff), giving 64 characters for any input.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds an entry, applying the inline rule: data larger than [INLINE_LIMIT]
     * is dropped from the entry (sha + byteCount always describe the original).
     */
    fun entry(
        seq: Int,
        at: String,
        label: String,
        opcode: Int,
        params: List<Long>,
        data: ByteArray,
        responseCode: Int?,
        error: Throwable?,
        milliseconds: Int,
        transactionId: Long? = null,
        responseParams: List<Long>? = null,
    ): Entry = Entry(
        seq = seq,
        at = at,
        label = label,
        opcode = opcode,
        params = params,
        responseCode = responseCode,
        byteCount = data.size,
        sha256 = sha256Hex(data),
        data = if (data.size <= INLINE_LIMIT) data else null,
        errorText = error?.toString(),
        milliseconds = milliseconds,
        transactionId = transactionId,
        responseParams = responseParams,
    )

    /**
     * The trailing newline lets records be appended one after another into the line-per-record
     * text that parse splits.
     */
    fun encodeHeader(header: Header): String =
        JSONObject().put("header", header.toJson()).toString() + "\n"

    fun encodeEntry(entry: Entry): String =
        JSONObject().put("entry", entry.toJson()).toString() + "\n"

    /** Parses tolerantly: unknown keys ignored, junk lines skipped. */
    fun parse(text: String): Pair<Header?, List<Entry>> {
        var header: Header? = null
        val entries = mutableListOf<Entry>()
        // Splitting on \n alone still handles CRLF text, because trim removes the leftover
        // carriage return.
        for (raw in text.split("\n")) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            // A line that is not a JSON object is skipped instead of ending the parse.
            val o = runCatching { JSONObject(line) }.getOrNull() ?: continue
            // A later header line replaces an earlier one, and one object holding both keys yields
            // both a header and an entry.
            o.optJSONObject("header")?.let { header = Header.fromJson(it) }
            o.optJSONObject("entry")?.let { entries.add(Entry.fromJson(it)) }
        }
        return header to entries
    }
}
