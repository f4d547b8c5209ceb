package com.soltelix.labscapture

import org.json.JSONObject

data class GroupRequest(
    val action: GroupAction,
    val path: String,
    val method: String,
    val body: JSONObject?,
    val expectedId: String? = null,
)
