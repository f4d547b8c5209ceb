package com.soltelix.labscapture

import org.json.JSONObject

/** Parsed `/groups` list. Body `{groups, qr_base, code_prefix}`. */
data class GroupListResponse(
    val groups: List<GroupListRow>,
    val qrBase: String,
    val codePrefix: String?,
) {
    companion object {
        /** Null when the body isn't JSON or has no `groups` array. Individual
         *  rows that fail parsing are DROPPED rather than failing the whole list. */
        fun parse(body: String): GroupListResponse? {
            // Non-JSON input yields null instead of throwing, so callers only need a null check.
            val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
            // A missing or non-array `groups` also yields null; an empty array still gives a
            // response with no rows.
            val arr = root.optJSONArray("groups") ?: return null
            val rows = buildList {
                for (i in 0 until arr.length()) {
                    // A malformed row, such as a non-object or one without `id`, throws here and
                    // is skipped.
                    runCatching { GroupListRow.fromJson(arr.getJSONObject(i)) }
                        .getOrNull()?.let { add(it) }
                }
            }
            // A missing `qr_base` becomes "", and a JSON null `code_prefix` becomes Kotlin null.
            return GroupListResponse(
                groups = rows,
                qrBase = root.optString("qr_base", ""),
                codePrefix = if (root.has("code_prefix") && !root.isNull("code_prefix"))
                    root.getString("code_prefix") else null,
            )
        }
    }
}
