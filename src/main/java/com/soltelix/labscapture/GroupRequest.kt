package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One group call: its action, path, HTTP method and optional JSON body.
 */
data class GroupRequest(
    val action: GroupAction,
    val path: String,
    val method: String,
    val body: JSONObject?,
    val expectedId: String? = null,
)

/** A group call's raw reply: its status, body and Retry-After (ms), as [GroupWire.answer] takes them. */
data class GroupReply(val code: Int, val body: String, val retryAfterMs: Long?)
