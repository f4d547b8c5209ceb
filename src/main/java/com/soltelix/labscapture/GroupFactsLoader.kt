package com.soltelix.labscapture

object GroupFactsLoader {
    /** Fetches the server's group facts and remembers them on this phone.
     *  Returns null without a client or when the fetch fails. */
    suspend fun load(store: AppStore, eventId: String): GroupServerFacts? {
        val client = store.client ?: return null
        val fresh = GroupNet.orNull { client.listGroups(eventId = eventId) } ?: return null
        // Callers get what remember returns, tied to this server URL and event, not the raw fetch.
        return store.groupServerMemory.remember(fresh, store.serverUrl, eventId)
    }
}
