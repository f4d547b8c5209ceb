// Part of the stand-in LabServer: the gallery and photo-viewer calls (the event's photos, paged and
// ETag-gated, with their groups for a reconcile pass; highlight stars; faces a phone found; spotted faces
// made references). Stars, faces and references live in memory beside the LabStore; photos, sessions and
// spots come from it.
package labserver

import java.awt.image.BufferedImage
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

fun LabServer.galleryRoutes() {
    val highlighted = HashSet<String>()
    val faces = HashMap<String, JSONArray>()
    val references = HashMap<String, String>() // spot id -> reference id

    route("GET", "api/v1/events/{id}/photos") { call ->
        val eventId = call.params.getValue("id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val me = device(store.accounts(), call.apiKey)?.optString("label")
        val folders = store.events.getValue(eventId).optJSONArray("folders") ?: JSONArray()
        val folderNames = (0 until folders.length()).associate { folders.getJSONObject(it).let { f -> f.getString("id") to f.optString("name") } }
        val rows = store.photos.values.filter { it.eventId == eventId }.reversed().map { photo ->
            val uploader = store.sessions[photo.fields["session_id"]]?.deviceLabel
            val at = Instant.ofEpochMilli(store.photoFile(photo).lastModified()).toString()
            JSONObject().put("id", photo.id).put("created_at", at).put("taken_at", at)
                .put("folder_id", photo.folderId ?: JSONObject.NULL).put("folder_name", folderNames[photo.folderId] ?: JSONObject.NULL)
                .put("uploader", uploader ?: JSONObject.NULL).put("is_mine", me != null && uploader == me)
                .put("group_id", photo.groupId ?: JSONObject.NULL).put("uploaded_by_this_device", photo.uploadedWith(call.apiKey))
                .put("spot_count", store.spots.count { it.photoId == photo.id })
                .put("thumb_path", "api/media/${photo.id}?size=thumb").put("web_path", "api/media/${photo.id}?size=web")
                .put("highlighted", photo.id in highlighted)
        }
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val limit = call.query["limit"]?.toIntOrNull() ?: 60
        val page = rows.drop(from).take(limit)
        val body = JSONObject().put("total", rows.size).put("mine", rows.count { it.getBoolean("is_mine") })
            .put("photos", JSONArray(page)).put("next_cursor", if (from + limit < rows.size) (from + limit).toString() else JSONObject.NULL)
        val etag = "\"" + sha256Hex(body.toString().toByteArray()).take(24) + "\""
        if (call.headers.getFirst("if-none-match") == etag) Reply(304, headers = mapOf("etag" to etag))
        else Reply(200, body.toString().toByteArray(), mapOf("content-type" to "application/json", "etag" to etag))
    }

    route("PUT", "api/v1/photos/{id}/highlight") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        val on = call.json().optBoolean("highlighted")
        if (on) highlighted += photo.id else highlighted -= photo.id
        Reply.json(JSONObject().put("photo_id", photo.id).put("highlighted", on))
    }

    /** The photo's faces as the app reads them, each with the spot whose tap falls in its box. */
    fun facesOf(photo: LabStore.Photo, image: BufferedImage? = ImageIO.read(store.photoFile(photo))): JSONObject {
        val width = image?.width ?: 0
        val height = image?.height ?: 0
        val found = faces[photo.id] ?: JSONArray()
        val rows = (0 until found.length()).map { i ->
            val f = found.getJSONObject(i)
            val box = JSONObject().put("x", f.optDouble("x")).put("y", f.optDouble("y")).put("w", f.optDouble("w")).put("h", f.optDouble("h"))
            val spot = store.spots.firstOrNull { s ->
                s.photoId == photo.id && s.x * width in f.optDouble("x")..f.optDouble("x") + f.optDouble("w") &&
                    s.y * height in f.optDouble("y")..f.optDouble("y") + f.optDouble("h")
            }
            JSONObject().put("detection_id", "${photo.id}-$i").put("box", box).put("grade", f.optString("grade"))
                .put("score", f.optInt("score")).put("spot", spot?.let {
                    JSONObject().put("spot_id", it.id).put("display_name", it.destination).put("state", "pending")
                        .put("consented", false).put("destination_masked", it.destination.take(1) + "•••")
                } ?: JSONObject.NULL)
        }
        return JSONObject().put("image", JSONObject().put("width", width).put("height", height))
            .put("looked", photo.id in faces).put("faces", JSONArray(rows))
    }

    route("GET", "api/v1/photos/{id}/faces") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        Reply.json(facesOf(photo))
    }
    route("POST", "api/v1/photos/{id}/faces") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        val body = call.json()
        val sent = body.optJSONArray("faces") ?: return@route Reply.error(400, "faces_required")
        // Boxes come in the pixels of the image the phone measured; keep them in the photo's own.
        val measured = body.optJSONObject("image")?.optDouble("width") ?: 0.0
        val image = ImageIO.read(store.photoFile(photo))
        val width = image?.width ?: 0
        val scale = if (measured > 0 && width > 0) width / measured else 1.0
        faces[photo.id] = JSONArray((0 until sent.length()).map { i ->
            val f = sent.getJSONObject(i)
            JSONObject(f.toString()).apply { listOf("x", "y", "w", "h").forEach { put(it, f.optDouble(it) * scale) } }
        })
        Reply.json(facesOf(photo, image))
    }

    route("GET", "api/v1/photos/{id}/reference-impact") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        val people = store.spots.filter { it.photoId == photo.id && it.id in references }.map { spot ->
            val person = spot.destination.lowercase()
            val others = store.spots.count { it.destination.lowercase() == person && it.id in references }
            JSONObject().put("person_id", person).put("label", spot.destination).put("only_reference", others == 1)
        }
        Reply.json(JSONObject().put("people", JSONArray(people)))
    }
    route("POST", "api/v1/references") { call ->
        val spot = store.spots.firstOrNull { it.id == call.json().optString("spot_id") }
            ?: return@route Reply.error(422, "not_spotted")
        val known = references[spot.id]
        val id = known ?: UUID.randomUUID().toString().also { references[spot.id] = it }
        Reply.json(JSONObject().put("reference_id", id).put("changed", known == null), if (known == null) 201 else 200)
    }
}
