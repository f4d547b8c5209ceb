@file:JvmName("AppLanguageKt")

package com.soltelix.labscapture

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Picks the string for the current app language. French, Portuguese and German fall back to
 * English when not given.
 */
fun tr(en: String, es: String, fr: String? = null, pt: String? = null, de: String? = null): String =
    when (L10n.lang) {
        // Spanish is required and has no fallback. The other three use English when null.
        Lang.EN -> en; Lang.FR -> fr ?: en; Lang.PT -> pt ?: en; Lang.DE -> de ?: en; Lang.ES -> es
    }

/** Pick a singular or plural from an English pair. */
fun plural(n: Int, one: String, other: String): String = if (n == 1) one else other
fun plural(n: Long, one: String, other: String): String = if (n == 1L) one else other

/**
 * The Activity a [Context] is wrapping. Walks the [ContextWrapper] chain instead of casting, and
 * returns null rather than throw when there is none.
 */
internal fun Context.languageActivity(): Activity? {
    var c: Context = this
    while (c !is Activity) {
        // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
        c = (c as? ContextWrapper ?: return null).baseContext
    }
    return c
}
