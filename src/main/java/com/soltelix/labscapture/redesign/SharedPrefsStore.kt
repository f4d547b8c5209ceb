/*
 * Implements SetupStore with SharedPreferences string entries: get gives null for a missing key,
 * and put saves asynchronously through apply.
 */
package com.soltelix.labscapture.redesign

import android.content.SharedPreferences

class SharedPrefsStore(private val prefs: SharedPreferences) : SetupStore {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
