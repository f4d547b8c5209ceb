// Part of the stand-in LabServer: photo groups (open, close, continue, numbers, split, move, the event's
// list) and manual shares with their status. Groups and shares live in memory; a photo's group (kept on
// the photo, listed with the event's photos in GalleryRoutes.kt) is the one its upload carried until a
// move or split changes it. Codes are "G-<n>", n
// counting the event's groups in the order they reached the server; the code prefix is the event's
// "group_code_prefix" (default "LAB"). This server sends no messages, so a share reads as simulated.
package labserver

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal fun LabServer.groupRoutes() {
    class Group(val id: String, val eventId: String, val seqNo: Int, val token: String, val code: String, var open: Boolean) {
        val createdAt: String = java.time.Instant.now().toString()
        val recipients = LinkedHashMap<String, String>() // client_request_id -> recipient id
    }
    val groups = LinkedHashMap<String, Group>()
    val shares = HashMap<String, JSONObject>() // client_request_id -> {id, status}

    fun group(call: Call) = groups[call.params.getValue("id").lowercase()]
    fun made(g: Group, code: Int = 201) = Reply.json(JSONObject().put("id", g.id).put("code", g.code), code)
    fun newGroup(id: String, eventId: String, seqNo: Int, token: String, open: Boolean): Group {
        val n = groups.values.count { it.eventId == eventId } + 1
        return Group(id.lowercase(), eventId, seqNo, token, "G-$n", open).also { groups[it.id] = it }
    }
    /** Moves the photos of [ids] this phone uploaded into [groupId]: (moved, skipped as another phone's). */
    fun move(ids: JSONArray, groupId: String?, call: Call): Pair<Int, Int> {
        var done = 0
        var skipped = 0
        for (i in 0 until ids.length()) {
            val photo = store.photos[ids.getString(i)] ?: continue
            if (!photo.uploadedWith(call.apiKey)) skipped++ else { photo.groupId = groupId; done++ }
        }
        return done to skipped
    }

    route("POST", "api/v1/groups") { call ->
        val body = call.json()
        val id = body.optString("id").lowercase()
        val token = body.optString("token")
        if (store.events[body.optString("event_id")] == null) return@route Reply.error(404, "event_not_found")
        if (id.isEmpty() || token.length != 43) return@route Reply.error(422, "invalid_group")
        groups[id]?.let { return@route if (it.token == token) made(it, 200) else Reply.error(409, "conflict") }
        made(newGroup(id, body.getString("event_id"), body.optInt("seq_no"), token, open = true))
    }
    route("POST", "api/v1/groups/{id}/close") { call ->
        val g = group(call) ?: return@route Reply.error(404, "group_not_found")
        g.open = false
        Reply.json(JSONObject().put("closed", true))
    }
    route("POST", "api/v1/groups/{id}/continue") { call ->
        val g = group(call) ?: return@route Reply.error(404, "group_not_found")
        g.open = true
        Reply.json(JSONObject().put("continued", true))
    }
    route("POST", "api/v1/groups/{id}/recipients") { call ->
        val g = group(call) ?: return@route Reply.error(404, "group_not_found")
        val body = call.json()
        when {
            !body.optBoolean("attested_by_sender") -> return@route Reply.error(422, "not_attested")
            body.optString("destination").isBlank() -> return@route Reply.error(422, "bad_destination")
        }
        val rid = g.recipients.getOrPut(body.optString("client_request_id")) { UUID.randomUUID().toString() }
        Reply.json(JSONObject().put("id", rid), 201)
    }
    route("POST", "api/v1/groups/{id}/split") { call ->
        val source = group(call) ?: return@route Reply.error(404, "group_not_found")
        val body = call.json()
        val newId = body.optString("new_group_id").lowercase()
        val made = groups[newId] ?: newGroup(newId, source.eventId, body.optInt("seq_no"), body.optString("new_token"), open = false)
        move(body.optJSONArray("photo_ids") ?: JSONArray(), made.id, call)
        made(made)
    }
    route("POST", "api/v1/groups/move") { call ->
        val body = call.json()
        val target = if (body.isNull("group_id")) null else body.getString("group_id").lowercase()
        if (target != null && target !in groups) return@route Reply.error(404, "group_not_found")
        val (done, skipped) = move(body.optJSONArray("photo_ids") ?: JSONArray(), target, call)
        Reply.json(JSONObject().put("moved", done).put("skipped_not_yours", skipped))
    }
    route("GET", "api/v1/events/{id}/groups") { call ->
        val event = store.events[call.params["id"]] ?: return@route Reply.error(404, "event_not_found")
        val rows = groups.values.filter { it.eventId == event.getString("id") }.map { g ->
            val photos = store.photos.values.filter { it.groupId == g.id }
            JSONObject().put("id", g.id).put("code", g.code).put("seq_no", g.seqNo).put("photo_count", photos.size)
                .put("recipient_count", g.recipients.size).put("sent_count", 0).put("open", g.open)
                .put("cover_photo_id", photos.firstOrNull()?.id).put("created_at", g.createdAt)
        }
        val host = call.headers.getFirst("host")
        Reply.json(JSONObject().put("groups", JSONArray(rows)).put("qr_base", "http://$host/q/")
            .put("code_prefix", event.optString("group_code_prefix", "LAB")))
    }
    route("POST", "api/v1/events/{id}/shares") { call ->
        val eventId = call.params.getValue("id")
        val body = call.json()
        val ids = body.optJSONArray("photo_ids") ?: JSONArray()
        when {
            store.events[eventId] == null -> return@route Reply.error(404, "event_not_found")
            body.optString("destination").isBlank() -> return@route Reply.error(422, "bad_destination")
            ids.length() !in 1..50 -> return@route Reply.error(422, "too_many_photos")
            (0 until ids.length()).any { store.photos[ids.getString(it)]?.eventId != eventId } ->
                return@route Reply.error(422, "photo_unavailable")
        }
        val share = shares.getOrPut(body.optString("client_request_id")) {
            JSONObject().put("id", UUID.randomUUID().toString()).put("status", JSONObject().put("state", "sent")
                .put("label", "Sent").put("simulated", true).put("final", true))
        }
        Reply.json(share, 201)
    }
    route("GET", "api/v1/shares/{id}") { call ->
        val share = shares.values.firstOrNull { it.getString("id") == call.params["id"] } ?: return@route Reply.error(404, "share_not_found")
        Reply.json(share.getJSONObject("status"))
    }
}
