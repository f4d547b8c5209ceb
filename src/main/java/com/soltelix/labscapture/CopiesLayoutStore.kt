/*
 * Saves and loads the copies layout in private preferences as its stored string; a missing or
 * unknown value reads back as the default.
 */
package com.soltelix.labscapture

import android.content.Context

object CopiesLayoutStore {
    private const val PREFS = "smplabs"
    const val KEY = "printCopiesLayout"

    fun read(context: Context): CopiesLayout =
        CopiesLayout.fromStored(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null),
        )

    fun write(context: Context, layout: CopiesLayout) {
        // apply() updates the in-memory preferences at once and writes to disk later.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, layout.stored).apply()
    }
}
