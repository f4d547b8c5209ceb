/*
 * Holds one event folder and converts it to and from JSON under the same keys; a folder is active
 * unless is_active is present and false.
 */
package com.soltelix.labscapture

import org.json.JSONObject

data class FolderDto(
    val id: String,
    val name: String,
    val isActive: Boolean = true,
) {
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("id", id)
            put("name", name)
            put("is_active", isActive)
        }

    companion object {
        fun fromJson(o: JSONObject) = FolderDto(
            id = o.getString("id"),
            name = o.optString("name"),
            isActive = o.optBoolean("is_active", true),
        )
    }
}
