package com.soltelix.labscapture

import android.content.SharedPreferences

/** [FlagStore] backed by Android SharedPreferences. */
class PrefsFlagStore(private val prefs: SharedPreferences) : FlagStore {
    /**
     * A missing key reads as false, 0L or 0, so an unset value and a stored false or zero look the
     * same.
     */
    override fun bool(key: String) = prefs.getBoolean(key, false)
    // commit() (synchronous), not apply(): the flag reaches disk at the moment it is set.
    override fun setBool(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).commit() }
    override fun long(key: String) = prefs.getLong(key, 0L)
    override fun setLong(key: String, value: Long) { prefs.edit().putLong(key, value).commit() }

    // Int rides the same disk-safe commit().
    override fun int(key: String) = prefs.getInt(key, 0)
    override fun setInt(key: String, value: Int) { prefs.edit().putInt(key, value).commit() }
}
