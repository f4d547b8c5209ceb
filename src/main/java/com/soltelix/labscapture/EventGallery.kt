package com.soltelix.labscapture

import org.json.JSONObject

/**
 * Nullable string field: present, non-null, non-empty.
 */
internal fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) getString(key).takeIf { it.isNotEmpty() } else null
