package com.soltelix.labscapture

/**
 * Small persisted values, read and written by key, kept behind an interface so
 * callers can use an in-memory fake.
 */
interface FlagStore {
    /**
     * Each setter writes the key its getter reads. What a read of an unset key returns is up to
     * the implementation.
     */
    fun bool(key: String): Boolean
    fun setBool(key: String, value: Boolean)

    fun int(key: String): Int
    fun setInt(key: String, value: Int)

    fun long(key: String): Long
    fun setLong(key: String, value: Long)
}
