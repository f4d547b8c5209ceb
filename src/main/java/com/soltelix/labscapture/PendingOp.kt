/*
 * Converts queued server calls to and from org.json objects, the form they take in queue.json.
 * toJson always writes id, kind, eventId and attempts, then walks one name/value table for every
 * optional field, skipping nulls and turning lists into JSON arrays. fromJson reads the same keys
 * back, so a field added to the class needs a matching entry in both optional() and fromJson, or
 * it is lost on a round trip. fromJson returns null only when the id, the event id or a known kind
 * is missing; a value of the wrong type under a numeric or boolean key makes the org.json getter
 * throw instead.
 */
package com.soltelix.labscapture

import org.json.JSONArray
import org.json.JSONObject

/**
 * One queued server call, as it is kept in queue.json. Which fields are set
 * depends on [kind]; the rest stay null.
 */
data class PendingOp(
    val id: String,
    val kind: OpKind,
    val eventId: String,
    // CREATE_EVENT
    val eventName: String? = null,
    val clientName: String? = null,
    val firstDay: String? = null,
    val lastDay: String? = null,
    // SPOT / DELETE / MOVE act on the photo an upload made, or on a server photo directly
    val uploadOpId: String? = null,
    val directPhotoId: String? = null,
    val destination: String? = null,
    val tapX: Double? = null,
    val tapY: Double? = null,
    // UPLOAD
    val folderId: String? = null,
    val fileName: String? = null,
    val displayName: String? = null,
    val cameraClockOffset: Int? = null,
    val attempts: Int = 0,
    // The sign-in the op was queued under.
    val account: String? = null,
    val workspaceId: String? = null,
    // MANUAL_SHARE
    val shareSendStarted: Boolean? = null,
    val shareQueuedAtMillis: Long? = null,
    val shareUploadOpIds: List<String>? = null,
    val shareDirectPhotoIds: List<String>? = null,
    // GROUP, and the group stamp an UPLOAD carries
    val groupId: String? = null,
    val groupToken: String? = null,
    val groupSeq: Int? = null,
    val groupOpenedAt: String? = null,
    val groupAction: String? = null,
    val groupNewId: String? = null,
    val groupTargetId: String? = null,
    val groupOrder: Double? = null,
    val groupPhotoOpIds: List<String>? = null,
    val groupPhotoDirectIds: List<String>? = null,
    val groupResolvedIds: List<String>? = null,
    val groupClosedAt: String? = null,
    val groupReason: String? = null,
    /** A move's photos and the group each was in before it, as [GroupFrom] JSON texts. */
    val groupFrom: List<String>? = null,
) {
    /**
     * attempts is written even when it is 0, while each optional field appears only when it is
     * set.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("kind", kind.name)
        put("eventId", eventId)
        put("attempts", attempts)
        // Keys are written in the order optional() lists them.
        for ((key, value) in optional()) {
            // A null field leaves its key out, which fromJson reads back as null. A list becomes
            // an array, so shareUploadOpIds ["a","b"] is stored as "shareUploadOpIds":["a","b"].
            // Other values, such as Int, Double, Long and Boolean, are put as they are.
            if (value != null) put(key, if (value is List<*>) JSONArray(value) else value)
        }
    }

    /**
     * Each key here must match, letter for letter, the key fromJson reads. A typo on either side
     * drops that field silently on the next load.
     */
    private fun optional(): List<Pair<String, Any?>> = listOf(
        "eventName" to eventName, "clientName" to clientName, "firstDay" to firstDay, "lastDay" to lastDay,
        "uploadOpId" to uploadOpId, "directPhotoId" to directPhotoId, "destination" to destination,
        "tapX" to tapX, "tapY" to tapY, "folderId" to folderId, "fileName" to fileName,
        "displayName" to displayName, "cameraClockOffset" to cameraClockOffset,
        "account" to account, "workspaceId" to workspaceId,
        "shareSendStarted" to shareSendStarted, "shareQueuedAtMillis" to shareQueuedAtMillis,
        "shareUploadOpIds" to shareUploadOpIds, "shareDirectPhotoIds" to shareDirectPhotoIds,
        "groupId" to groupId, "groupToken" to groupToken, "groupSeq" to groupSeq,
        "groupOpenedAt" to groupOpenedAt, "groupAction" to groupAction, "groupNewId" to groupNewId,
        "groupTargetId" to groupTargetId, "groupOrder" to groupOrder, "groupPhotoOpIds" to groupPhotoOpIds,
        "groupPhotoDirectIds" to groupPhotoDirectIds, "groupResolvedIds" to groupResolvedIds,
        "groupClosedAt" to groupClosedAt, "groupReason" to groupReason, "groupFrom" to groupFrom,
    )

    /**
     * Both parsing and the helper lambdas below live here, so a record can be read without an
     * existing op.
     */
    companion object {
        /** The op [o] holds, or null when it lacks its id, event or a kind this version knows. */
        fun fromJson(o: JSONObject): PendingOp? {
            // The kind is matched by its enum name. A record whose kind was renamed or removed
            // gives null before any other field is read.
            val kind = OpKind.entries.firstOrNull { it.name == o.optStringOrNull("kind") } ?: return null
            // An explicit JSON null counts the same as a missing key.
            fun has(key: String) = o.has(key) && !o.isNull(key)
            fun str(key: String) = o.optStringOrNull(key)
            // getInt throws on a missing key, so it is only called after has() passes. The same
            // guard protects getDouble, getBoolean and getLong below.
            fun int(key: String) = if (has(key)) o.getInt(key) else null
            fun double(key: String) = if (has(key)) o.getDouble(key) else null
            // optJSONArray gives null when the key is absent or does not hold an array, so the
            // field stays null. An empty array gives an empty list, not null.
            fun list(key: String) = o.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }
            // The `?: return null` inside the arguments leaves fromJson before the op is built.
            // attempts uses optInt, so a record without it starts at 0.
            return PendingOp(
                id = str("id") ?: return null,
                kind = kind,
                eventId = str("eventId") ?: return null,
                eventName = str("eventName"), clientName = str("clientName"),
                firstDay = str("firstDay"), lastDay = str("lastDay"),
                uploadOpId = str("uploadOpId"), directPhotoId = str("directPhotoId"),
                destination = str("destination"), tapX = double("tapX"), tapY = double("tapY"),
                folderId = str("folderId"), fileName = str("fileName"), displayName = str("displayName"),
                cameraClockOffset = int("cameraClockOffset"), attempts = o.optInt("attempts"),
                account = str("account"), workspaceId = str("workspaceId"),
                shareSendStarted = if (has("shareSendStarted")) o.getBoolean("shareSendStarted") else null,
                shareQueuedAtMillis = if (has("shareQueuedAtMillis")) o.getLong("shareQueuedAtMillis") else null,
                shareUploadOpIds = list("shareUploadOpIds"), shareDirectPhotoIds = list("shareDirectPhotoIds"),
                groupId = str("groupId"), groupToken = str("groupToken"), groupSeq = int("groupSeq"),
                groupOpenedAt = str("groupOpenedAt"), groupAction = str("groupAction"),
                groupNewId = str("groupNewId"), groupTargetId = str("groupTargetId"),
                groupOrder = double("groupOrder"), groupPhotoOpIds = list("groupPhotoOpIds"),
                groupPhotoDirectIds = list("groupPhotoDirectIds"), groupResolvedIds = list("groupResolvedIds"),
                groupClosedAt = str("groupClosedAt"), groupReason = str("groupReason"), groupFrom = list("groupFrom"),
            )
        }
    }
}
