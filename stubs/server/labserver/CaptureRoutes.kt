// Part of the stand-in LabServer: the calls ApiClient, LiveOverlay and BrandedStore make (events,
// sessions and heartbeat, probe, diagnostics, overlay, photo upload, spots, delete, move, media, branded
// with the event's overlay for the photo's shape), answered from the LabStore.
package labserver

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

internal fun LabServer.captureRoutes() {
    route("GET", "api/v1/events") {
        Reply.json(JSONObject().put("events", JSONArray(store.events.values)))
    }
    route("POST", "api/v1/events") { call ->
        val body = call.json()
        val id = body.optString("id").ifEmpty { UUID.randomUUID().toString() }
        val name = body.optString("name")
        when {
            // The app keeps creating under its own id until it hears back: a repeat is the same event.
            store.events[id] != null -> Reply.json(store.events.getValue(id))
            name.isBlank() -> Reply.error(400, "name_required")
            else -> JSONObject().put("id", id).put("name", name).put("client_name", body.optString("client_name"))
                .put("first_day", body.optString("first_day")).put("last_day", body.optString("last_day"))
                .put("is_live", false).put("folders_enabled", false).put("folders", JSONArray())
                .also { store.putEvent(it) }.let { Reply.json(it, 201) }
        }
    }
    route("POST", "api/v1/sessions") { call ->
        val body = call.json()
        val eventId = body.optString("event_id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val session = LabStore.Session(UUID.randomUUID().toString(), eventId,
            body.optString("device_label"), body.optString("app_version"))
        store.sessions[session.id] = session
        Reply.json(JSONObject().put("session_id", session.id), 201)
    }
    route("POST", "api/v1/sessions/{id}/heartbeat") { call ->
        val session = store.sessions[call.params["id"]] ?: return@route Reply.error(404, "session_not_found")
        session.heartbeats += call.json()
        Reply.empty()
    }
    route("POST", "api/v1/probe") { Reply.empty() }
    route("POST", "api/v1/diagnostics") { call ->
        store.diagnostics += call.json()
        Reply.empty()
    }
    route("GET", "api/v1/events/{id}/overlay") { call ->
        val eventId = call.params.getValue("id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val file = store.overlayFile(eventId, call.query["folder_id"], call.query["slot"].orEmpty())
            ?: return@route Reply.empty()
        Reply(200, file.readBytes(), mapOf("content-type" to "image/jpeg"))
    }
    route("POST", "api/v1/events/{id}/photos") { call ->
        val eventId = call.params.getValue("id")
        if (store.events[eventId] == null) return@route Reply.error(404, "event_not_found")
        val parts = multipart(call.headers.getFirst("content-type"), call.body) ?: return@route Reply.error(400, "multipart_expected")
        val file = parts["file"] ?: return@route Reply.error(400, "file_required")
        val folderId = parts["folder_id"]?.second?.toString(Charsets.UTF_8)
        if (folderId != null && folderId !in store.folderIds(eventId)) return@route Reply.error(400, "folder_not_found")
        // The key it came with tells the phone that uploaded it (a group move skips the others' photos).
        val fields = parts.filterKeys { it != "file" }.mapValues { it.value.second.toString(Charsets.UTF_8) } +
            ("uploaded_with_key" to call.apiKey.orEmpty())
        val (photo, deduped) = store.addPhoto(eventId, file.second, file.first ?: "capture.jpg", folderId, fields)
        Reply.json(JSONObject().put("photo_id", photo.id).put("content_hash", photo.hash).put("deduped", deduped),
            if (deduped) 200 else 201)
    }
    route("POST", "api/v1/photos/{id}/spots") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        val body = call.json()
        val destination = body.optString("destination").trim()
        val tap = body.optJSONObject("tap")
        val x = tap?.optDouble("x") ?: Double.NaN
        val y = tap?.optDouble("y") ?: Double.NaN
        when {
            destination.isEmpty() -> return@route Reply.error(400, "destination_required")
            x !in 0.0..1.0 || y !in 0.0..1.0 -> return@route Reply.error(400, "tap_out_of_image")
            store.spots.any { it.photoId == photo.id && it.destination.equals(destination, ignoreCase = true) } ->
                return@route Reply.error(409, "already_spotted")
        }
        val eventPhotos = store.photos.values.filter { it.eventId == photo.eventId }.map { it.id }.toSet()
        val known = store.spots.any { it.photoId in eventPhotos && it.destination.equals(destination, ignoreCase = true) }
        val spot = LabStore.Spot(UUID.randomUUID().toString(), photo.id, destination, x, y)
        store.spots += spot
        // One participation (and gallery) per person and event.
        val participation = UUID.nameUUIDFromBytes("${photo.eventId}|${destination.lowercase()}".toByteArray())
        Reply.json(JSONObject().put("spot_id", spot.id).put("state", "pending")
            .put("participation_id", participation.toString())
            .put("gallery_token", participation.toString().replace("-", ""))
            .put("person_created", !known)
            .put("invite", if ("@" in destination) "email" else "sms"), 201)
    }
    route("DELETE", "api/v1/photos/{id}") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        store.deletePhoto(photo)
        Reply.empty()
    }
    route("PATCH", "api/v1/photos/{id}") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        val folderId = call.json().optString("folder_id").ifEmpty { null }
        if (folderId != null && folderId !in store.folderIds(photo.eventId)) return@route Reply.error(400, "folder_not_found")
        photo.folderId = folderId
        Reply.json(JSONObject().put("photo_id", photo.id).put("folder_id", folderId ?: JSONObject.NULL))
    }
    route("GET", "api/media/{id}") { call ->
        val photo = store.photos[call.params["id"]] ?: return@route Reply.error(404, "photo_not_found")
        var bytes = store.photoFile(photo).readBytes()
        val edge = when (call.query["size"]) { "thumb" -> 400; "web" -> 2048; else -> null }
        // Branded: the overlay of the photo's shape (landscape 3x2, else 2x3, as the camera frame picks
        // them; the folder's first) drawn over it; plain when only the other shape's is kept, or none.
        val verdict = if (call.query["variant"] == "branded") {
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            val slots = if (image != null && image.width > image.height) listOf("overlay_3x2", "overlay_2x3") else listOf("overlay_2x3", "overlay_3x2")
            val (fits, other) = slots.map { store.overlayFile(photo.eventId, photo.folderId, it) }
            when {
                image != null && fits != null -> mapOf("x-smp-variant" to "branded", "x-smp-branding" to "applied")
                    .also { bytes = overlaid(image, fits) }
                fits != null || other != null -> mapOf("x-smp-variant" to "original", "x-smp-branding" to "unusable")
                else -> mapOf("x-smp-variant" to "original", "x-smp-branding" to "disabled")
            }
        } else emptyMap()
        Reply(200, edge?.let { scaled(bytes, it) } ?: bytes, verdict + ("content-type" to "image/jpeg"))
    }
}

/** The form parts of a multipart body: name to (file name, bytes); null when it is not multipart. */
internal fun multipart(contentType: String?, body: ByteArray): Map<String, Pair<String?, ByteArray>>? {
    val boundary = contentType?.substringAfter("boundary=", "")?.ifEmpty { null } ?: return null
    // ISO-8859-1 maps each byte to one char and back, so the file bytes survive the split.
    val text = String(body, Charsets.ISO_8859_1)
    return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1).orEmpty()
        val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

/** [image] with [overlay] drawn over the whole of it, as a JPEG. */
private fun overlaid(image: BufferedImage, overlay: File): ByteArray {
    val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        drawImage(image, 0, 0, null)
        drawImage(ImageIO.read(overlay), 0, 0, out.width, out.height, null)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}

/** [jpeg] with its long edge brought down to [edge]; as it is when smaller or not an image ImageIO reads. */
private fun scaled(jpeg: ByteArray, edge: Int): ByteArray {
    val image = runCatching { ImageIO.read(ByteArrayInputStream(jpeg)) }.getOrNull() ?: return jpeg
    val scale = edge.toDouble() / maxOf(image.width, image.height)
    if (scale >= 1.0) return jpeg
    val out = BufferedImage((image.width * scale).toInt().coerceAtLeast(1), (image.height * scale).toInt().coerceAtLeast(1),
        BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(image, 0, 0, out.width, out.height, null)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
}
