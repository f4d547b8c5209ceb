package com.soltelix.labscapture

import java.io.File
import org.json.JSONArray

/**
 * Device-only registry of items that need a human to look at them,
 * persisted as a JSON array in [file] when one is given.
 */
class AttentionLog(private val file: File?) {

    private val lock = Any()
    private val entries = mutableListOf<AttentionItem>()

    init {
        synchronized(lock) {
            // A missing or unreadable file starts the log empty instead of failing construction.
            val raw = runCatching { file?.takeIf { it.exists() }?.readText() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                // A malformed array keeps the items parsed before the failure. Items that fromJson
                // rejects are skipped.
                runCatching {
                    val array = JSONArray(raw)
                    for (i in 0 until array.length()) {
                        AttentionItem.fromJson(array.getJSONObject(i))?.let { entries.add(it) }
                    }
                }
            }
        }
    }

    fun all(): List<AttentionItem> = synchronized(lock) { entries.toList() }

    /** Open items for one event, newest first.  Event-less items show on
     *  every event's sheet. */
    fun forEvent(eventId: String?): List<AttentionItem> = synchronized(lock) {
        // A null eventId matches every item.
        entries
            .filter { it.eventId == null || eventId == null || it.eventId == eventId }
            .sortedByDescending { it.raisedAtMillis }
    }

    /** Raise or refresh an item.  Keyed, so re-raising overwrites in place
     *  instead of stacking duplicates.  Returns the new snapshot. */
    fun raise(item: AttentionItem): List<AttentionItem> = synchronized(lock) {
        // Removing before adding moves a re-raised item to the end, so the cap treats it as
        // newest.
        entries.removeAll { it.key == item.key }
        entries.add(item)
        // Capped: the oldest entries fall off first.
        while (entries.size > LIMIT) entries.removeAt(0)
        persist()
        entries.toList()
    }

    fun resolve(key: String): List<AttentionItem> = synchronized(lock) {
        if (entries.removeAll { it.key == key }) persist()
        entries.toList()
    }

    private fun persist() {
        val f = file ?: return
        // Write failures are swallowed, and the in-memory list stays the live state.
        runCatching {
            f.parentFile?.mkdirs()
            writeAtomicText(f, JSONArray(entries.map { it.toJson() }).toString())
        }
    }

    companion object {
        const val LIMIT = 100

        /**
         * The kind prefix lets one opId carry spot, unreadable and refused items under separate
         * keys.
         */
        fun spotKey(opId: String) = "spot:$opId"
        fun unreadableKey(opId: String) = "unreadable:$opId"
        fun refusedKey(opId: String) = "refused:$opId"

        fun headline(count: Int): String = plural(
            count,
            tr(
                "1 thing needs a look",
                "1 cosa necesita revisión",
                "1 élément à vérifier",
                "1 item precisa de atenção",
                "1 Punkt braucht einen Blick",
            ),
            tr(
                "$count things need a look",
                "$count cosas necesitan revisión",
                "$count éléments à vérifier",
                "$count itens precisam de atenção",
                "$count Punkte brauchen einen Blick",
            ),
        )
    }
}
