package com.soltelix.labscapture

/** A small keyed store of strings. */
interface StringStore {
    /**
     * Returns null for a key that holds no value.
     */
    fun get(key: String): String?
    fun set(key: String, value: String)
}
