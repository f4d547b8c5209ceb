package com.soltelix.labscapture

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The group wire: builds each state endpoint's request from a typed INTENT, and classifies the
 * answer. A 4xx is a REFUSAL, never auto-retried, while the server-confirmed facts the app believes
 * come only from 200/201.
 *
 * Pure: no HTTP, no IO. `answer` performs the classification AND the error mapping in one place,
 * so no caller can map a reply to a generic error by forgetting a `when`.
 */
object GroupWire {

    /**
     * The domain decision for a reply. The ONLY shared place that inspects HTTP `body.error` and
     * decides retry-vs-refuse: a 4xx is [Refused] (never retried) unless listed as retryable; a
     * status outside 4xx is [Retry]; a confirming 200/201 is the success case.
     */
    fun classify(action: GroupAction, code: Int, body: String, expectedId: String? = null): GroupOutcome {
        // Only 200 and 201 can confirm. Any other 2xx, such as 204, falls to the range check and
        // becomes Retry, as do 1xx, 3xx and 5xx.
        when (code) {
            200, 201 -> return success(action, body, expectedId)
            else -> if (code !in 400..499) return GroupOutcome.Retry
        }
        // A body that isn't a JSON object leaves error and message as empty strings, so a 403 or
        // 429 with such a body is retried.
        val json = obj(body)
        val error = json?.strOrNull("error").orEmpty()
        val message = json?.strOrNull("message").orEmpty()
        return when (code) {
            401 -> GroupOutcome.Retry // unauthorized: not a field refusal
            // A 403 is a refusal only with the exact word not_allowed; any other 403 is retried.
            403 -> if (error == "not_allowed") refused(action, code, error, message) else GroupOutcome.Retry
            // Likewise a 429 refuses only for limit; plain rate limiting is retried.
            429 -> if (error == "limit") refused(action, code, error, message) else GroupOutcome.Retry
            408 -> GroupOutcome.Retry // request timeout
            else -> refused(action, code, error, message) // every other 4xx is a real refusal
        }
    }

    /**
     * Classify a reply AND map it to the caller's typed error. Every outcome other than [Retry] is
     * returned; a 2xx that could not be confirmed throws a transport error, and any other retryable
     * reply throws an HTTP error carrying the served error word.
     */
    fun answer(
        action: GroupAction,
        code: Int,
        body: String,
        expectedId: String? = null,
        retryAfterMs: Long? = null,
    ): GroupOutcome {
        val out = classify(action, code, body, expectedId)
        if (out !is GroupOutcome.Retry) return out
        // A 2xx that reached here was not confirmed, such as a 204 or a 200 lacking its facts. It
        // surfaces as a transport failure, not an HTTP one.
        if (code in 200..299) throw ApiError.Transport(IOException("The server did not confirm the group change."))
        // The error word is the served error if non-empty, else the first 200 characters of the
        // body, else unknown for an empty body.
        val served = obj(body)?.strOrNull("error")?.takeIf { it.isNotEmpty() } ?: body.take(200).ifEmpty { "unknown" }
        throw ApiError.Http(code, served, body, retryAfterMs)
    }

    /** Compose the one REFUSAL for an action from its kind, status and served words. */
    private fun refused(action: GroupAction, code: Int, error: String, message: String): GroupOutcome.Refused = GroupOutcome.Refused(GroupWords.refusal(action, code, error, message))

    /** Read the DISCLOSED facts out of a 200/201 body; anything missing or undecodable is a [Retry]. */
    private fun success(action: GroupAction, body: String, expectedId: String?): GroupOutcome {
        val json = obj(body) ?: return GroupOutcome.Retry
        fun id(): String = json.strOrNull("id")?.takeIf { it.isNotEmpty() }.orEmpty()
        fun code(): String? = json.strOrNull("code")
        return when (action) {
            GroupAction.OPEN, GroupAction.SPLIT -> {
                // This return leaves success itself, so a missing or empty id makes the whole
                // reply Retry.
                val serverId = id().ifEmpty { return GroupOutcome.Retry }
                // Fail closed when the server confirmed a DIFFERENT group than the one we sent.
                if (expectedId != null && !sameId(serverId, expectedId)) return GroupOutcome.Retry
                if (action == GroupAction.OPEN) GroupOutcome.Opened(serverId, code()) else GroupOutcome.Split(serverId, code())
            }
            // closed must be present and non-null; a false value still confirms, as Closed(false).
            GroupAction.CLOSE -> if (json.has("closed") && !json.isNull("closed")) GroupOutcome.Closed(json.optBoolean("closed")) else GroupOutcome.Retry
            GroupAction.CONTINUE -> if (json.has("continued") && !json.isNull("continued")) GroupOutcome.Continued(json.optBoolean("continued")) else GroupOutcome.Retry
            GroupAction.RECIPIENT -> id().ifEmpty { null }?.let { GroupOutcome.Recipient(it) } ?: GroupOutcome.Retry
            GroupAction.MOVE -> {
                if (!json.has("moved") || json.isNull("moved")) return GroupOutcome.Retry
                val moved = json.optInt("moved")
                // A missing or null skipped_not_yours counts as 0, which gives a plain Moved.
                val skipped = if (json.has("skipped_not_yours") && !json.isNull("skipped_not_yours")) json.optInt("skipped_not_yours") else 0
                // Some photos belonged to others and were NOT moved: an honest caption, not a refusal.
                if (skipped > 0) GroupOutcome.MovedSkipping(moved, skipped) else GroupOutcome.Moved(moved)
            }
        }
    }

    private fun obj(s: String): JSONObject? = runCatching { JSONObject(s) }.getOrNull()

    /**
     * An explicit JSON null reads as absent. A non-string value is stringified, so an id of 42
     * reads as "42".
     */
    private fun JSONObject.strOrNull(k: String): String? = if (has(k) && !isNull(k)) opt(k)?.toString() else null

    /**
     * This match is case-insensitive, so a server id in uppercase still matches the same id sent
     * in lowercase.
     */
    fun sameId(a: String, b: String): Boolean =
        a.equals(b, ignoreCase = true)

    // ─── Build: the INTENT in, the exact request out ─────────────────────────
    // The device never computes the token: it relays the given token verbatim.

    /** Open a group; the device never computes the token (relays the given `id` + `token`). */
    fun open(id: String, eventId: String, sessionId: String?, folderId: String?, seqNo: Int, token: String, openedAt: String): GroupRequest {
        val action = GroupAction.OPEN
        val body = JSONObject().put("id", id).put("event_id", eventId).put("seq_no", seqNo).put("token", token).put("opened_at", openedAt)
        // Null or empty session and folder ids are left out of the body, not sent as empty
        // strings.
        if (!sessionId.isNullOrEmpty()) body.put("session_id", sessionId)
        if (!folderId.isNullOrEmpty()) body.put("folder_id", folderId)
        return GroupRequest(action, "api/v1/groups", "POST", body, id)
    }

    /** Close the open group. */
    fun close(id: String, closedAt: String, reason: String): GroupRequest {
        val body = JSONObject().put("closed_at", closedAt).put("reason", reason)
        return GroupRequest(GroupAction.CLOSE, "api/v1/groups/$id/close", "POST", body)
    }

    /** Start a new token for the still-open group. */
    fun continueGroup(id: String, openedAt: String): GroupRequest {
        val body = JSONObject().put("opened_at", openedAt)
        return GroupRequest(GroupAction.CONTINUE, "api/v1/groups/$id/continue", "POST", body)
    }

    /** Confirm the attested recipient for the group. */
    fun recipient(groupId: String, requestId: String, destination: String): GroupRequest {
        val body = JSONObject().put("client_request_id", requestId).put("destination", destination).put("attested_by_sender", true)
        return GroupRequest(GroupAction.RECIPIENT, "api/v1/groups/$groupId/recipients", "POST", body)
    }

    /** Cut selected photos out of a group into a new one. */
    fun split(sourceId: String, photoIds: List<String>, newGroupId: String, newToken: String, seqNo: Int, sessionId: String?): GroupRequest {
        val action = GroupAction.SPLIT
        val photos = JSONArray(photoIds)
        val body = JSONObject().put("photo_ids", photos).put("new_group_id", newGroupId).put("new_token", newToken).put("seq_no", seqNo)
        if (!sessionId.isNullOrEmpty()) body.put("session_id", sessionId)
        return GroupRequest(action, "api/v1/groups/$sourceId/split", "POST", body, newGroupId)
    }

    /** Move photos into (or out of, with a null group) a target group. */
    fun move(eventId: String, photoIds: List<String>, groupId: String?): GroupRequest {
        val photos = JSONArray(photoIds)
        // JSONObject.NULL keeps the key. A Kotlin null passed to put would remove group_id instead
        // of sending an explicit null.
        val body = JSONObject().put("event_id", eventId).put("photo_ids", photos).put("group_id", groupId ?: JSONObject.NULL)
        return GroupRequest(GroupAction.MOVE, "api/v1/groups/move", "POST", body)
    }
}
