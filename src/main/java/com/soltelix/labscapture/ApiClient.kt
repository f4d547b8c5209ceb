package com.soltelix.labscapture

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.time.Instant
import java.util.Timer
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Lab API client over plain HttpURLConnection. */
class ApiClient(baseUrl: String, private val apiKey: String) : OpSender {
    /**
     * Trailing slashes are removed because url() adds its own, e.g. "host/ " becomes "host" and
     * paths join as "host/api/...".
     */
    private val base: String = baseUrl.trim().trimEnd('/')

    private fun url(path: String): URL = try {
        URL("$base/$path")
    } catch (_: Exception) {
        throw ApiError.BadUrl()
    }

    private fun open(path: String, method: String, readTimeoutMs: Int = 30_000): HttpURLConnection {
        val conn = CellularRoute.open(url(path)) as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("x-api-key", apiKey)
        conn.setRequestProperty("accept", "application/json")
        conn.connectTimeout = 15_000
        conn.readTimeout = readTimeoutMs
        return conn
    }

    private fun finish(conn: HttpURLConnection): String {
        val code = try {
            // Reading responseCode sends the request and waits for the reply; an IOException there
            // becomes ApiError.Transport.
            conn.responseCode
        } catch (e: IOException) {
            throw ApiError.Transport(e)
        }
        val ok = code in 200..299
        val body = try {
            val stream = if (ok) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: IOException) {
            // On an error status, an unreadable body becomes "" so the status still surfaces as
            // ApiError.Http.
            if (ok) throw ApiError.Transport(e) else ""
        }
        if (!ok) {
            // The message comes from the JSON "error" field, or else the first 200 characters of
            // the body, or else "unknown". A body that is not JSON is caught by runCatching.
            val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
                ?.takeIf { it.isNotEmpty() } ?: body.take(200).ifEmpty { "unknown" }
            throw ApiError.Http(code, message, body)
        }
        return body
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO, ApiClientFoldIoErrorClosure(block))

    private fun writeJson(conn: HttpURLConnection, body: JSONObject) {
        conn.doOutput = true
        conn.setRequestProperty("content-type", "application/json")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // use closes the stream once the UTF-8 bytes are written.
        conn.outputStream.use { it.write(bytes) }
    }

    // ---- events ---------------------------------------------------------------

    /** GET /api/v1/events → the listed events. */
    suspend fun listEvents(): List<EventDto> = io {
        val conn = open("api/v1/events", "GET")
        // disconnect runs in finally, so the connection is released even when finish throws.
        val body = try { finish(conn) } finally { conn.disconnect() }
        // A reply without an "events" array gives an empty list.
        val arr = JSONObject(body).optJSONArray("events") ?: JSONArray()
        (0 until arr.length()).map { EventDto.fromJson(arr.getJSONObject(it)) }
    }

    /** POST /api/v1/sessions → the session id. */
    suspend fun startSession(eventId: String, deviceLabel: String, appVersion: String): String = io {
        val conn = open("api/v1/sessions", "POST")
        val body = try {
            writeJson(conn, JSONObject()
                .put("event_id", eventId).put("device_label", deviceLabel).put("app_version", appVersion))
            finish(conn)
        } finally { conn.disconnect() }
        // A reply without session_id throws JSONException, not ApiError.
        JSONObject(body).getString("session_id")
    }

    /** POST /api/v1/probe → measured upload speed in KB/s, or null when the probe itself fails. */
    suspend fun probeUploadSpeed(bytes: Int = 512 * 1024): Double? = runCatching {
        io {
            val conn = open("api/v1/probe", "POST")
            try {
                conn.doOutput = true
                // Fixed-length mode sends bytes as they are written, so the timing covers the
                // network rather than an in-memory buffer.
                conn.setFixedLengthStreamingMode(bytes)
                conn.setRequestProperty("content-type", "application/octet-stream")
                // Random bytes keep compression along the path from shrinking the payload.
                val payload = ByteArray(bytes).also { SecureRandom().nextBytes(it) }
                // The clock starts after the payload is built, so only sending and the server's
                // reply are timed.
                val t0 = System.nanoTime()
                conn.outputStream.use { it.write(payload) }
                finish(conn)
                val secs = (System.nanoTime() - t0) / 1e9
                // Example: 512 KB in 2 seconds gives 256 KB/s. A zero or negative elapsed time
                // yields null instead of dividing by it.
                if (secs <= 0.0) null else bytes / 1024.0 / secs
            } finally { conn.disconnect() }
        }
    }.getOrNull()

    /** POST /api/v1/diagnostics — best-effort; failures are swallowed. */
    suspend fun postDiagnostics(body: JSONObject) { postDiagnosticsAcknowledged(body) }

    // ---- overlay --------------------------------------------------------------

    /** GET /api/v1/events/:event_id/overlay?slot=&folder_id=. Returns the overlay JPEG, or null
     *  when there is none (204), the response is not a success, or the fetch failed. */
    suspend fun fetchOverlay(eventId: String, folderId: String?, slot: String): ByteArray? = io {
        var path = "api/v1/events/$eventId/overlay?slot=$slot"
        if (folderId != null) path += "&folder_id=$folderId"
        val conn = open(path, "GET", readTimeoutMs = 20_000)
        try {
            val code = conn.responseCode
            // 204 means there is no overlay. Any other non-2xx status, or any exception, also
            // yields null.
            if (code == 204) null else if (code in 200..299) conn.inputStream.use { it.readBytes() } else null
        } catch (_: Exception) {
            null
        } finally { conn.disconnect() }
    }

    // ---- heartbeat -----------------------------------------------------------

    /** POST /api/v1/sessions/:id/heartbeat. capturedAt backdates the beacon to a capture
     *  instant; device readings ride along when known. Errors propagate. */
    suspend fun heartbeat(
        sessionId: String,
        capturedAt: Instant?,
        power: DevicePower.Reading = DevicePower.Reading(),
    ) {
        io {
            val conn = open("api/v1/sessions/$sessionId/heartbeat", "POST")
            try {
                val body = JSONObject()
                // Instant.toString gives ISO-8601 in UTC. Unknown readings are left out, so the
                // body may be just {}.
                capturedAt?.let { body.put("captured_at", it.toString()) }
                power.batteryPercent?.let { body.put("battery_percent", it) }
                power.networkQuality?.let { body.put("network_quality", it) }
                power.onExternalPower?.let { body.put("on_external_power", it) }
                writeJson(conn, body)
                finish(conn)
            } finally { conn.disconnect() }
        }
    }

    // ---- events ---------------------------------------------------------------

    override suspend fun createEvent(
        id: String,
        name: String,
        clientName: String,
        firstDay: String,
        lastDay: String,
    ): EventDto = io {
        val conn = open("api/v1/events", "POST")
        val body = try {
            writeJson(conn, JSONObject().put("id", id).put("name", name).put("client_name", clientName)
                .put("first_day", firstDay).put("last_day", lastDay))
            finish(conn)
        } finally { conn.disconnect() }
        EventDto.fromJson(JSONObject(body))
    }

    // ---- photos ---------------------------------------------------------------

    override suspend fun uploadPhoto(
        eventId: String,
        sessionId: String,
        jpeg: ByteArray,
        filename: String,
        onProgress: ((Double) -> Unit)?,
        folderId: String?,
        cameraClockOffset: Int?,
        group: GroupAssignment?,
    ): UploadResponse = io {
        // A random UUID in the boundary keeps it from occurring inside the JPEG bytes.
        val boundary = "smp-labs-${UUID.randomUUID()}"
        // The body is built in full first, because fixed-length mode needs its exact size.
        val body = multipartBody(boundary, sessionId, filename, jpeg, folderId, cameraClockOffset, group)
        val conn = open("api/v1/events/$eventId/photos", "POST", readTimeoutMs = 120_000)
        val respBody = try {
            // readTimeout only bounds each single read, so a timer closes the connection if the
            // whole request runs past UPLOAD_DEADLINE_MS; blocked reads and writes then fail.
            withDeadline(UPLOAD_DEADLINE_MS, onExpire = {
                Tlog.w("api: upload of ${safeFilename(filename)} made no progress for ${UPLOAD_DEADLINE_MS}ms, forcing the connection closed")
                runCatching { conn.disconnect() }
            }) {
                conn.doOutput = true
                conn.setRequestProperty("content-type", "multipart/form-data; boundary=$boundary")
                // Fixed-length mode lets each write go out as it is made instead of buffering the
                // whole body, so progress follows what was handed to the connection. The length
                // must match body.size exactly.
                conn.setFixedLengthStreamingMode(body.size.toLong())
                conn.outputStream.use { stream ->
                    var off = 0
                    // Write in UPLOAD_CHUNK pieces, reporting progress after each one.
                    while (off < body.size) {
                        // Example: a 100,000-byte body goes out as 32,768 + 32,768 + 32,768 +
                        // 1,696 bytes, reporting about 0.33, 0.66, 0.98 and 1.0. Progress reaches
                        // 1.0 before the server has answered.
                        val n = minOf(UPLOAD_CHUNK, body.size - off)
                        stream.write(body, off, n)
                        off += n
                        onProgress?.invoke(off.toDouble() / body.size)
                    }
                    stream.flush()
                }
                // The wait for the reply stays inside the deadline too. onExpire may already have
                // disconnected conn, and the outer finally disconnecting again is harmless.
                finish(conn)
            }
        } finally { conn.disconnect() }
        // Missing fields become "" or false rather than failing.
        val obj = JSONObject(respBody)
        UploadResponse(
            photoId = obj.optString("photo_id"),
            contentHash = obj.optString("content_hash"),
            deduped = obj.optBoolean("deduped"),
        )
    }

    override suspend fun createSpot(photoId: String, destination: String, tapX: Double, tapY: Double): SpotResponse = io {
        val conn = open("api/v1/photos/$photoId/spots", "POST")
        val body = try {
            writeJson(conn, JSONObject().put("destination", destination)
                .put("tap", JSONObject().put("x", tapX).put("y", tapY)))
            finish(conn)
        } finally { conn.disconnect() }
        val obj = JSONObject(body)
        SpotResponse(
            spotId = obj.optString("spot_id"),
            state = obj.optString("state"),
            participationId = obj.optString("participation_id"),
            galleryToken = obj.optString("gallery_token"),
            personCreated = obj.optBoolean("person_created"),
            invite = obj.optString("invite"),
        )
    }

    override suspend fun deletePhoto(photoId: String) {
        io {
            val conn = open("api/v1/photos/$photoId", "DELETE")
            try { finish(conn) } finally { conn.disconnect() }
        }
    }

    /** PATCH /api/v1/photos/:id — move a capture into a folder. */
    override suspend fun movePhoto(photoId: String, folderId: String?): MoveResponse = io {
        val conn = open("api/v1/photos/$photoId", "PATCH")
        val body = try {
            val json = JSONObject()
            // With no folder, the body is {} and folder_id is omitted.
            if (folderId != null) json.put("folder_id", folderId)
            writeJson(conn, json)
            finish(conn)
        } finally { conn.disconnect() }
        val obj = JSONObject(body)
        MoveResponse(
            photoId = obj.optString("photo_id"),
            folderId = if (obj.isNull("folder_id")) null else obj.optString("folder_id").ifEmpty { null },
        )
    }

    // ---- account (sign-in, me, device name) --------------------------------------

    /** POST /api/v1/sign-in with the device key held → a token, or the accounts to choose from. */
    suspend fun signIn(email: String, password: String, tenantId: String?): SignInReply = io {
        val conn = open("api/v1/sign-in", "POST")
        val body = try {
            // org.json drops a key put with a null value, so tenant_id is omitted rather than sent
            // as null when absent.
            writeJson(conn, JSONObject().put("email", email).put("password", password).put("tenant_id", tenantId))
            finish(conn)
        } finally { conn.disconnect() }
        SignInReply.parse(body)
    }

    /** GET /api/v1/me → the signed-in account and this device's label. */
    suspend fun me(sessionToken: String?): MeReply = io {
        val conn = open("api/v1/me", "GET")
        // Without a token the request carries only the api key.
        sessionToken?.let { conn.setRequestProperty("authorization", "Bearer $it") }
        MeReply.parse(try { finish(conn) } finally { conn.disconnect() })
    }

    /** POST /api/v1/devices/me/label → the label the server now holds for this device. [previous] is
     *  the label this phone knew, so a name changed elsewhere meanwhile is answered 409 label_changed. */
    suspend fun relabel(label: String, previous: String?): String = io {
        val conn = open("api/v1/devices/me/label", "POST")
        val body = try {
            // A null previous is dropped from the JSON rather than sent as null.
            writeJson(conn, JSONObject().put("label", label).put("previous_label", previous))
            finish(conn)
        } finally { conn.disconnect() }
        // A reply without "label" gives "".
        JSONObject(body).optString("label")
    }

    // ---- reports ------------------------------------------------------------------

    /** POST /api/v1/diagnostics; true when the server acknowledged it (2xx). Failures are swallowed. */
    suspend fun postDiagnosticsAcknowledged(body: JSONObject): Boolean = runCatching {
        io {
            // A short read timeout keeps this best-effort report from holding up the caller.
            val conn = open("api/v1/diagnostics", "POST", readTimeoutMs = 8_000)
            try {
                writeJson(conn, body)
                finish(conn)
            } finally { conn.disconnect() }
        }
        // Reached only when io returned, meaning finish saw a 2xx.
        true
    }.getOrDefault(false)

    /** POST /api/v1/events/:id/backlog {count}: the photos of the event still on this phone. */
    suspend fun postBacklog(eventId: String, count: Int): Boolean = runCatching {
        io {
            val conn = open("api/v1/events/$eventId/backlog", "POST")
            try {
                writeJson(conn, JSONObject().put("count", count))
                finish(conn)
            } finally { conn.disconnect() }
        }
        true
    }.getOrDefault(false)

    companion object {
        /** Write size for upload request bodies. */
        private const val UPLOAD_CHUNK = 32 * 1024

        /** Request deadline for an upload — see uploadPhoto. */
        const val UPLOAD_DEADLINE_MS = 240_000L

        /** Run [block] under a deadline, calling [onExpire] when it fires so the blocked operation
         *  fails instead of running unbounded. [scheduler] registers a one-shot timer and returns
         *  how to cancel it — real code uses a daemon java.util.Timer. The timer is always
         *  cancelled on the way out of [block], whether it returned or threw. */
        internal fun <T> withDeadline(
            timeoutMs: Long,
            onExpire: () -> Unit,
            scheduler: (Long, () -> Unit) -> (() -> Unit) = ::realTimerSchedule,
            block: () -> T,
        ): T {
            // The timer is registered before block starts, so the deadline covers writing the body
            // and waiting for the reply. onExpire runs on the timer's thread while block may still
            // be running.
            val cancel = scheduler(timeoutMs, onExpire)
            try {
                return block()
            } finally {
                cancel()
            }
        }

        private fun realTimerSchedule(timeoutMs: Long, action: () -> Unit): () -> Unit {
            // One daemon Timer thread per call, so a pending deadline never keeps the process
            // alive. timer.cancel() in the returned lambda ends that thread.
            val timer = Timer("api-upload-deadline", /* isDaemon = */ true)
            timer.schedule(ApiClientDeadlineTimerClosure(action), timeoutMs)
            return { timer.cancel() }
        }

        fun safeFilename(filename: String?): String {
            // Quotes, CR and LF are stripped so the name cannot close the quoted filename or start
            // a new header line in the multipart body. For example, "a\"b.jpg" gives "ab.jpg", and
            // a name that was only a quote falls back to "capture.jpg".
            val name = (filename ?: "capture.jpg").replace("\"", "").replace("\r", "").replace("\n", "")
            return name.ifEmpty { "capture.jpg" }
        }

        /** Multipart body: optional session_id, folder_id, camera_clock_offset and group fields, then
         *  the file part last. */
        fun multipartBody(
            boundary: String,
            sessionId: String?,
            filename: String?,
            jpeg: ByteArray,
            folderId: String? = null,
            cameraClockOffset: Int? = null,
            group: GroupAssignment? = null,
        ): ByteArray {
            // The extra 512 bytes are only an initial size; the stream grows if the headers need
            // more.
            val out = ByteArrayOutputStream(jpeg.size + 512)
            fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
            if (sessionId != null) {
                text("--$boundary\r\nContent-Disposition: form-data; name=\"session_id\"\r\n\r\n$sessionId\r\n")
            }
            if (folderId != null) {
                text("--$boundary\r\nContent-Disposition: form-data; name=\"folder_id\"\r\n\r\n$folderId\r\n")
            }
            if (cameraClockOffset != null) {
                text("--$boundary\r\nContent-Disposition: form-data; name=\"camera_clock_offset\"\r\n\r\n$cameraClockOffset\r\n")
            }
            // Group fields come after the other optional fields and before the file part; no group
            // adds none.
            for ((name, value) in group?.let { GroupQueueRules.wireFields(it) }.orEmpty()) {
                text("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n")
            }
            text("--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"file\"; filename=\"${safeFilename(filename)}\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\n")
            out.write(jpeg)
            // The closing delimiter ends with "--", which ends the multipart body.
            text("\r\n--$boundary--\r\n")
            return out.toByteArray()
        }
    }

    // ---- printing -------------------------------------------------------------

    /** PUT /api/v1/events/:id/printing {"printing_enabled"} → the printing the server confirms,
     *  or null when its reply does not say (see [TurnOnPrinting.confirmed]). */
    suspend fun setEventPrinting(eventId: String, enabled: Boolean): Boolean? = io {
        val conn = open("api/v1/events/$eventId/printing", "PUT")
        val body = try {
            writeJson(conn, JSONObject().put("printing_enabled", enabled))
            finish(conn)
        } finally { conn.disconnect() }
        TurnOnPrinting.confirmed(body)
    }

    /** GET /api/v1/events/:id/print-stations → the event's stations and this phone's route. */
    suspend fun printStations(eventId: String): PrintStationsReply? = io {
        val conn = open("api/v1/events/$eventId/print-stations", "GET")
        val body = try { finish(conn) } finally { conn.disconnect() }
        PrintStationsReply.fromJson(body)
    }

    /** PUT /api/v1/events/:id/print-route {"station"} → the route the server kept, or null when it
     *  did not echo one. */
    suspend fun setPrintRoute(eventId: String, station: String?): KeptRoute? = io {
        val conn = open("api/v1/events/$eventId/print-route", "PUT")
        val body = try {
            // JSONObject.NULL is used because a plain null would drop the key; clearing the route
            // needs an explicit "station": null.
            writeJson(conn, JSONObject().put("station", station ?: JSONObject.NULL))
            finish(conn)
        } finally { conn.disconnect() }
        PrintRouteReply.kept(body)
    }

    /** POST /api/v1/print-jobs ([PrintJobBody]) → the job's id. */
    suspend fun sendPrintJob(job: JSONObject): String? = io {
        val conn = open("api/v1/print-jobs", "POST")
        val body = try {
            writeJson(conn, job)
            finish(conn)
        } finally { conn.disconnect() }
        PrintJobReply.jobId(body)
    }

    // ---- gallery, faces, references and highlights (gallery and spot screen) ----------------

    /** GET /api/v1/events/:id/photos?limit=&cursor=, sent with If-None-Match: the page and its
     *  ETag, or NotModified on a 304. */
    suspend fun eventPhotos(eventId: String, limit: Int, cursor: String?, ifNoneMatch: String?): GalleryFetch = io {
        // The cursor is URL-encoded so reserved characters in it survive the query string.
        val after = cursor?.let { "&cursor=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val conn = open("api/v1/events/$eventId/photos?limit=$limit$after", "GET")
        try {
            ifNoneMatch?.let { conn.setRequestProperty("if-none-match", it) }
            // Reading responseCode sends the request, so If-None-Match must be set first. A 304 is
            // answered here because finish would treat any non-2xx as an error.
            if (conn.responseCode == 304) GalleryFetch.NotModified
            else GalleryFetch.Answer(EventGalleryPage.parse(finish(conn)), conn.getHeaderField("etag"))
        } finally { conn.disconnect() }
    }

    // ---- groups and manual shares ----------------------------------------------------------

    /** Sends one group change; the reply as it came (status, body, Retry-After), for
     *  [GroupWire.answer] to classify. Only a failed connection throws. */
    override suspend fun sendGroup(request: GroupRequest): GroupReply = io {
        val conn = open(request.path, request.method)
        try {
            request.body?.let { writeJson(conn, it) }
            val code = conn.responseCode
            // Unlike finish, a non-2xx status does not throw here, and a missing error stream
            // gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            GroupReply(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty(),
                conn.getHeaderField("retry-after")?.toLongOrNull()?.times(1000))
        } catch (e: IOException) {
            throw ApiError.Transport(e)
        } finally { conn.disconnect() }
    }

    /** GET /api/v1/events/:id/groups: the event's groups with the QR base and code prefix; null
     *  when the answer holds no list. */
    suspend fun listGroups(eventId: String): GroupListResponse? = io {
        val conn = open("api/v1/events/$eventId/groups", "GET")
        GroupListResponse.parse(try { finish(conn) } finally { conn.disconnect() })
    }

    /** Every photo of the event as the server lists it (GET /api/v1/events/:id/photos, page by page). */
    internal suspend fun serverPhotos(eventId: String): List<ServerPhotoRow> = io {
        val rows = ArrayList<ServerPhotoRow>()
        var cursor: String? = null
        // Pages of 500 are fetched until the reply carries no next_cursor, each on its own
        // connection.
        do {
            val after = cursor?.let { "&cursor=" + java.net.URLEncoder.encode(it, "UTF-8") }.orEmpty()
            val conn = open("api/v1/events/$eventId/photos?limit=500$after", "GET")
            val body = try { finish(conn) } finally { conn.disconnect() }
            rows += ServerPhotoRow.parseList(body).orEmpty()
            cursor = JSONObject(body).optStringOrNull("next_cursor")
        } while (cursor != null)
        rows
    }

    /** GET of a media path the server handed out (thumb_path, web_path): the image bytes. */
    suspend fun media(path: String): ByteArray = io {
        // A leading slash is dropped because url() already inserts one, e.g. "/m/a.jpg" becomes
        // "$base/m/a.jpg".
        val conn = open(path.trimStart('/'), "GET")
        try {
            // finish is called only to throw ApiError.Http for a failed status; a successful body
            // is read as raw bytes, not text.
            if (conn.responseCode !in 200..299) finish(conn)
            conn.inputStream.use { it.readBytes() }
        } finally { conn.disconnect() }
    }

    /** GET /api/v1/photos/:id/faces: the faces the server knows on the photo. */
    suspend fun photoFaces(photoId: String): PhotoFacesDto = io {
        val conn = open("api/v1/photos/$photoId/faces", "GET")
        val body = try { finish(conn) } finally { conn.disconnect() }
        PhotoFacesDto.fromJson(JSONObject(body))
    }

    /** POST /api/v1/photos/:id/faces: the faces this phone found on [image]; the server's answer
     *  is the photo's faces after it took them in. */
    suspend fun contributeFaces(photoId: String, model: String, version: Int, image: PhotoSize, faces: JSONArray): PhotoFacesDto = io {
        val conn = open("api/v1/photos/$photoId/faces", "POST")
        val body = try {
            writeJson(conn, JSONObject().put("model", model).put("version", version)
                .put("image", JSONObject().put("width", image.width.toDouble()).put("height", image.height.toDouble()))
                .put("faces", faces))
            finish(conn)
        } finally { conn.disconnect() }
        PhotoFacesDto.fromJson(JSONObject(body))
    }

    /** GET /api/v1/photos/:id/reference-impact: the people this photo is a reference for. */
    suspend fun referenceImpact(photoId: String, timeoutMs: Int): List<ReferenceImpactRow> = io {
        val conn = open("api/v1/photos/$photoId/reference-impact", "GET", readTimeoutMs = timeoutMs)
        val body = try { finish(conn) } finally { conn.disconnect() }
        val rows = JSONObject(body).optJSONArray("people") ?: JSONArray()
        (0 until rows.length()).map { ReferenceImpactRow.fromJson(rows.getJSONObject(it)) }
    }

    /** POST /api/v1/references {spot_id, person_id}: the spotted face becomes the person's
     *  reference. Never throws: every failure is one of the results. */
    suspend fun useAsReference(spotId: String?, personId: String?): ReferencePromoteResult = try {
        io {
            val conn = open("api/v1/references", "POST")
            val body = try {
                writeJson(conn, JSONObject().put("spot_id", spotId ?: JSONObject.NULL).put("person_id", personId ?: JSONObject.NULL))
                finish(conn)
            } finally { conn.disconnect() }
            val o = JSONObject(body)
            // A missing reference_id means CouldNotConfirm, and a missing "changed" counts as
            // true.
            o.optString("reference_id").ifEmpty { null }?.let { ReferencePromoteResult.Promoted(it, o.optBoolean("changed", true)) }
                ?: ReferencePromoteResult.CouldNotConfirm
        }
    } catch (e: ApiError.Http) {
        // A refusal is decoded from the server's error message; one it cannot recognise counts as
        // CouldNotConfirm.
        PromoteRefusal.fromWire(e.serverMessage)?.let { ReferencePromoteResult.Refused(it) } ?: ReferencePromoteResult.CouldNotConfirm
    } catch (e: ApiError) {
        if (e.isConnectivity()) ReferencePromoteResult.NeedsConnection else ReferencePromoteResult.CouldNotConfirm
    } catch (e: org.json.JSONException) {
        ReferencePromoteResult.CouldNotConfirm
    } catch (e: IOException) {
        // The IOException is wrapped only to reuse the same connectivity test.
        if (ApiError.Transport(e).isConnectivity()) ReferencePromoteResult.NeedsConnection else ReferencePromoteResult.CouldNotConfirm
    }

    /** PUT /api/v1/photos/:id/highlight {highlighted}: the star as the server now holds it. */
    suspend fun setHighlight(photoId: String, on: Boolean): HighlightAnswer? = io {
        val conn = open("api/v1/photos/$photoId/highlight", "PUT")
        val body = try {
            writeJson(conn, JSONObject().put("highlighted", on))
            finish(conn)
        } finally { conn.disconnect() }
        HighlightAnswer.parse(body)
    }

    // ---- update check and problem reports ---------------------------------------

    /** GET /api/v1/app/latest?platform=android → `{latest:{version, build, url}}`, as sent. */
    suspend fun latestBuild(): String = io {
        val conn = open("api/v1/app/latest?platform=android", "GET")
        try { finish(conn) } finally { conn.disconnect() }
    }

    /** POST /api/v1/problem-reports → the HTTP status, or null when no answer came. */
    suspend fun postProblemReport(body: JSONObject): Int? = io {
        val conn = open("api/v1/problem-reports", "POST")
        try {
            writeJson(conn, body)
            // The status is returned whatever it is, and the reply body is never read. Only an
            // IOException gives null.
            conn.responseCode
        } catch (_: IOException) {
            null
        } finally { conn.disconnect() }
    }

    /** POST /api/v1/events/:id/shares {client_request_id, destination, photo_ids}: accepted with the
     *  share's id, or refused with the server's reason in words; a reply worth repeating throws. */
    override suspend fun sendShare(eventId: String, requestId: String, destination: String, photoIds: List<String>): ManualShareOutcome = io {
        val conn = open("api/v1/events/$eventId/shares", "POST")
        try {
            writeJson(conn, JSONObject().put("client_request_id", requestId).put("destination", destination)
                .put("photo_ids", JSONArray(photoIds)))
            val o = JSONObject(finish(conn))
            // A reply without "id" throws JSONException, which is not turned into Refused.
            ManualShareOutcome.Accepted(o.getString("id"), o.optJSONObject("status")?.let(ManualShareStatus::fromJson))
        } catch (e: ApiError.Http) {
            // && binds tighter than ||, so this rethrows any non-4xx status, and 401, 408 or 429
            // unless the server's error is "limit". For example, 429 "limit" and 403 become
            // Refused, while 429 with any other error and 500 throw.
            if (e.code !in 400..499 || e.code in setOf(401, 408, 429) && e.serverMessage != "limit") throw e
            ManualShareOutcome.Refused(ManualShareWords.refusalText(e.serverMessage,
                runCatching { JSONObject(e.body).optStringOrNull("message") }.getOrNull()))
        } finally { conn.disconnect() }
    }

    /** GET /api/v1/shares/:id: the share's progress; Gone when the server no longer shows it. */
    suspend fun shareStatus(shareId: String): ManualShareFetch = try {
        io {
            val conn = open("api/v1/shares/$shareId", "GET")
            ManualShareFetch.Status(ManualShareStatus.fromJson(JSONObject(try { finish(conn) } finally { conn.disconnect() })))
        }
    } catch (e: ApiError.Http) {
        // Only 404 and 410 mean Gone, and other HTTP errors are Unreachable. Transport and JSON
        // errors propagate.
        if (e.code == 404 || e.code == 410) ManualShareFetch.Gone else ManualShareFetch.Unreachable
    }
}
