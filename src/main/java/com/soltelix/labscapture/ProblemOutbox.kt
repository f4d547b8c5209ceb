package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-scoped backlog of Problem reports that have not been delivered yet.
 *
 * Adding a report replaces any pending one with the same client_report_id,
 * and only the newest [MAX] reports are kept.
 */
class ProblemOutbox(private val storage: Storage) {

    interface Storage {
        fun load(): String?
        fun save(text: String)
    }

    fun all(): List<JSONObject> {
        val raw = storage.load() ?: return emptyList()
        // Unparseable text, or any element that is not an object, yields an empty list, so the
        // next add or remove overwrites the stored text.
        return runCatching {
            JSONArray(raw).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        }.getOrDefault(emptyList())
    }

    fun size(): Int = all().size

    fun add(body: JSONObject) {
        val id = body.optString("client_report_id")
        // Dropping the old copy before appending keeps one entry per id and makes it the newest.
        // With MAX = 20, a 21st distinct report drops the oldest.
        val kept = (all().filter { it.optString("client_report_id") != id } + body).takeLast(MAX)
        storage.save(JSONArray(kept).toString())
    }

    fun remove(clientReportId: String) {
        storage.save(JSONArray(all().filter {
            it.optString("client_report_id") != clientReportId
        }).toString())
    }

    companion object { const val MAX = 20 }
}
