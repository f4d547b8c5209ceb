package com.soltelix.labscapture

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The last gallery page each account saw of each event, as one file per event under a folder per
 * account ([dir]/<account hash>/<event id>.json), so the Everyone tab opens with photos offline.
 */
class EventGalleryCache(private val dir: File) {
    /** One cached page, the validator it came with and when it was fetched. */
    data class Entry(val page: EventGalleryPage, val etag: String?, val fetchedAtMillis: Long)

    @Volatile
    private var account: String? = null

    /** Installs the account reads and writes are for; a feed of another account reads nothing. */
    fun useAccount(key: String) {
        account = key
    }

    fun read(eventId: String, key: String): Entry? {
        val file = file(eventId, key) ?: return null
        if (!file.isFile) return null
        return try {
            val o = JSONObject(file.readText())
            Entry(EventGalleryPage.parse(o.getJSONObject("page").toString()), o.str("etag"), o.getLong("fetched_at"))
        } catch (e: Exception) {
            Tlog.w("event gallery: the cached page could not be read", e)
            null
        }
    }

    fun write(eventId: String, key: String, entry: Entry) {
        val file = file(eventId, key) ?: return
        val o = JSONObject().put("page", entry.page.toJson()).put("etag", entry.etag ?: JSONObject.NULL)
            .put("fetched_at", entry.fetchedAtMillis)
        file.parentFile?.mkdirs()
        if (!writeAtomicText(file, o.toString())) Tlog.w("event gallery: could not cache the page")
    }

    private fun file(eventId: String, key: String): File? {
        if (key != account || !UUID_TEXT.matches(eventId)) return null
        val folder = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(dir, "$folder/$eventId.json")
    }

    companion object {
        /** A UUID as the server writes ids; only such ids become file names. */
        val UUID_TEXT = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    }
}
