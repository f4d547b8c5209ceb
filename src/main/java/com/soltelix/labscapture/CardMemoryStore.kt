package com.soltelix.labscapture

/** The store the memory logic reads and writes -- SharedPreferences when built by CardMemory.from. */
interface CardMemoryStore {
    /**
     * Returns null when the key is absent; put with null deletes it.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
