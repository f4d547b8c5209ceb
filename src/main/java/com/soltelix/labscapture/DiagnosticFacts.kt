package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/** Shared shaping of the facts diagnostic reports carry. */
object DiagnosticFacts {
    /** Control characters dropped, trimmed and cut to [max] characters; null when nothing is left. */
    fun clean(s: String?, max: Int): String? =
        s?.filterNot { it.isISOControl() }?.trim()?.take(max)?.takeIf { it.isNotEmpty() }

    /** A fact as JSON: maps and lists nest, null becomes JSON null. */
    fun jsonValue(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { for ((k, x) in v) put(k.toString(), jsonValue(x)) }
        is Collection<*> -> JSONArray().apply { for (x in v) put(jsonValue(x)) }
        else -> v
    }
}
