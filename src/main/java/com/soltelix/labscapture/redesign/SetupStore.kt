package com.soltelix.labscapture.redesign

/** Key-value storage for setup state. */
interface SetupStore {
    /**
     * Null means no value is stored under the key.
     */
    fun get(key: String): String?
    fun put(key: String, value: String)
}
