package com.soltelix.labscapture

import org.json.JSONObject

internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null
