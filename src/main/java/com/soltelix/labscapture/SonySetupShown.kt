package com.soltelix.labscapture

import android.content.Context

/**
 * Whether the one-time Sony setup guide has been shown, kept in shared preferences.
 */
object SonySetupShown {
    private const val PREFS = "smplabs.tether"
    private const val KEY = "sonySetupShown"
    private val lock = Any()
    private var once: ShownOnce? = null

    /**
     * The first call builds the instance, and later contexts are ignored. The lock keeps two first
     * callers from building two.
     */
    fun of(context: Context): ShownOnce = synchronized(lock) {
        once ?: run {
            // The application context keeps the cached lambdas from holding an Activity.
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ShownOnce(
                { prefs.getBoolean(KEY, false) },
                // Written synchronously.
                { prefs.edit().putBoolean(KEY, true).commit() },
            ).also { once = it }
        }
    }
}
