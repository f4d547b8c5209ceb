package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A talker for one print box.
 *
 * Every address the app uses is built in this class from the fixed base path plus a route it
 * writes out word by word ([base] and the paths below). Nothing here accepts a whole address from
 * outside. The job id is checked to be a real id before it joins a path, and the host is checked
 * by [HostPolicy] before a connection is opened.
 *
 * Only plain `GET`, `POST`, and `DELETE` go out.
 *
 * Holds nothing between calls besides the host, the network and the base address.
 */
class WcmClient(
    host: String,
    /**
     * The network requests are opened on. When null, the default network is used.
     */
    private val network: Network? = null,
) {

    /** The host that was actually used, trimmed, for messages to show the user. */
    val host: String = host.trim()

    /**
     * Uses the trimmed host, so leading or trailing spaces never reach the address.
     */
    private val base = "http://${this.host}/api/wcm/v1.0"

    /** The devices the print box reports. A 204 reply is an empty list. */
    suspend fun devices(timeoutMs: Int = DEFAULT_TIMEOUT_MS): List<WcmDevice> {
        val (status, body) = send("$base/Devices", "GET", timeoutMs = timeoutMs)
        // 204 is tested before check(). It would pass check(), but its empty body would then make
        // parseArray throw.
        if (status == 204) return emptyList()
        check(status, body)
        return parseArray(body) { WcmDevice.from(it) }
    }

    /**
     * The print sizes the box supports. This comes from the device's own reply rather than a
     * hard-coded list; an unreadable reply gives an empty list.
     */
    suspend fun printSizes(): List<WcmPrintSize> {
        val (status, body) = send("$base/Devices/Settings", "GET")
        if (status == 204) return emptyList()
        check(status, body)
        // Unlike devices(), a reply that is not a JSON array gives an empty list instead of an
        // error.
        val settings = runCatching { JSONArray(body) }.getOrNull() ?: return emptyList()
        if (settings.length() == 0) return emptyList()
        // Only the first settings entry's size list is read.
        val list = settings.optJSONObject(0)?.optJSONArray("printSizeList") ?: return emptyList()
        // Entries that are not objects, or for which from() gives null, are dropped.
        return (0 until list.length()).mapNotNull { list.optJSONObject(it)?.let { size -> WcmPrintSize.from(size) } }
    }

    /**
     * The status of one print job, by its id — or null when the box answers 204 or 404, or its
     * reply carries no status. The id must be a UUID before it becomes part of the path.
     */
    suspend fun jobStatus(id: String): Int? {
        if (runCatching { UUID.fromString(id) }.isFailure) {
            throw WcmError.BadResponse("The print box returned a job id that is not a GUID.")
        }
        val (status, body) = send("$base/Print/$id/Status", "GET")
        // Both codes would fail check(), so they are turned into null first.
        if (status == 204 || status == 404) return null
        check(status, body)
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: throw WcmError.BadResponse("Could not read the print box's reply: ${body.take(200)}")
        // A status that is present but not a number comes back as 0, not null.
        return if (json.has("status")) json.optInt("status") else null
    }

    /**
     * Submits a print job and returns the job id — the only thing here that sends an image, and
     * the only write besides [clearQueue].
     */
    suspend fun submitPrint(
        jpeg: ByteArray,
        size: String,
        copies: Int,
        finishType: Int = 0,
        cutterMode: Int = 0,
        externalId: String,
    ): String {
        // A count of 0 or less is sent as 1; for example, copies = -3 sends "1".
        val safeCopies = maxOf(1, copies)
        // The boundary gets a random UUID so it is unlikely to occur inside the JPEG bytes or the
        // field values.
        val boundary = "----smplabs${UUID.randomUUID()}"
        val body = ByteArrayOutputStream()
        val fields = listOf(
            "ExternalId" to externalId,
            "PrintSize" to size,
            "FinishType" to finishType.toString(),
            "Copies" to safeCopies.toString(),
            "CutterMode" to cutterMode.toString(),
        )
        for ((name, value) in fields) {
            body.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            body.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray(Charsets.UTF_8))
            body.write("$value\r\n".toByteArray(Charsets.UTF_8))
        }
        // The image part comes after all the text fields. Its leading CRLF on the closing line
        // ends the JPEG data before the final "--boundary--".
        body.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        body.write("Content-Disposition: form-data; name=\"ImageFile\"; filename=\"photo.jpg\"\r\n".toByteArray(Charsets.UTF_8))
        body.write("Content-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8))
        body.write(jpeg)
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))

        // The longest wait in this file, bounded by SUBMIT_TIMEOUT_MS.
        val (status, reply) = send(
            "$base/Print", "POST", body.toByteArray(),
            contentType = "multipart/form-data; boundary=$boundary", timeoutMs = SUBMIT_TIMEOUT_MS,
        )
        check(status, reply)
        // A reply that is not JSON also yields "", so it reaches the same no-id error.
        val id = runCatching { JSONObject(reply).optString("id") }.getOrDefault("")
        if (id.isEmpty()) {
            // Accepted but untrackable: the box took the job yet handed back no id.
            throw WcmError.BadResponse(
                "The print box accepted the job but returned no job id, so the print cannot be tracked.",
            )
        }
        return id
    }

    /** Clears the box's job history. */
    suspend fun clearQueue() {
        // A 204 ends here. Any other 2xx also passes, and everything else throws.
        val (status, body) = send("$base/Print/Status", "DELETE")
        if (status == 204) return
        check(status, body)
    }

    /**
     * Sends one request and returns the status and the raw body. The status is returned instead
     * of thrown so [jobStatus] can treat a 404 / 204 as a normal "the job is gone" answer.
     */
    private suspend fun send(
        path: String,
        method: String,
        body: ByteArray? = null,
        contentType: String? = null,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Pair<Int, String> = withContext(Dispatchers.IO) {
        // The host is checked by HostPolicy before any connection is opened.
        val verdict = HostPolicy.evaluate(host)
        // Status 0 marks a refusal made before any request was sent.
        if (verdict is HostPolicy.Verdict.Rejected) throw WcmError.Rejected(0, verdict.reason)

        // Built only from the fixed base plus a route written out word by word — or from an id
        // checked as a UUID.
        val url = runCatching { URL(path) }.getOrNull()
            ?: throw WcmError.BadResponse("That is not a usable address: $path")

        // Declared outside try so finally can disconnect even when setup fails partway.
        var connection: HttpURLConnection? = null
        try {
            // With a network given, the socket is bound to that network instead of the default
            // route.
            connection = ((network?.openConnection(url) ?: url.openConnection()) as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // Redirects are not followed, so a reply cannot send the request somewhere
                // that was never the box.
                instanceFollowRedirects = false
                useCaches = false
            }
            if (body != null) {
                connection.doOutput = true
                if (contentType != null) connection.setRequestProperty("Content-Type", contentType)
                // Sets Content-Length from the body size so the body is streamed, not buffered. It
                // must come before outputStream is opened.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // For a request without a body, this call is what sends it.
            val status = connection.responseCode
            // errorStream can be null, and orEmpty() then gives "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            status to text
        } catch (e: WcmError) {
            throw e
        } catch (e: Exception) {
            throw WcmError.Unreachable(WcmError.transportMeaning(e))
        } finally {
            connection?.disconnect()
        }
    }

    private fun check(status: Int, body: String) {
        // Any non-2xx status fails here, including 3xx, since redirects are not followed.
        if (status !in 200..299) throw WcmError.Rejected(status, describeError(body, status))
    }

    private fun <T> parseArray(body: String, make: (JSONObject) -> T?): List<T> {
        val array = runCatching { JSONArray(body) }.getOrNull()
            ?: throw WcmError.BadResponse("Could not read the print box's reply: ${body.take(200)}")
        // Elements that are not objects, or that make() turns into null, are skipped.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(make) }
    }

    companion object {
        /** The print box's hotspot address. */
        const val HOTSPOT_ADDRESS = "192.168.4.1"

        const val DEFAULT_TIMEOUT_MS = 4_000

        /** The longest wait for a print submission. */
        const val SUBMIT_TIMEOUT_MS = 60_000

        /**
         * Turns an error body into readable text: one line per field from `errors`, else the
         * top-level `title`, else the body itself (unquoted if it is a bare JSON string).
         */
        fun describeError(body: String, status: Int): String {
            // runCatching is inline, so the returns inside leave describeError itself. A body that
            // is not a JSON object falls through to the text handling below.
            runCatching {
                val root = JSONObject(body)
                val errors = root.optJSONObject("errors")
                if (errors != null && errors.length() > 0) {
                    // Keys are sorted so the order is stable, and only each field's first message
                    // is shown. For example, {"errors":{"Copies":["too low"]}} gives "Copies: too
                    // low".
                    val lines = errors.keys().asSequence().sorted().mapNotNull { path ->
                        val messages = errors.optJSONArray(path) ?: return@mapNotNull null
                        if (messages.length() == 0) return@mapNotNull null
                        "$path: ${messages.optString(0)}"
                    }.toList()
                    if (lines.isNotEmpty()) return lines.joinToString(", ")
                }
                root.optString("title").takeIf(String::isNotEmpty)?.let { return it }
            }
            // Some services answer a bare JSON string; unwrap the quotes rather than show them.
            val trimmed = body.trim()
            if (trimmed.length >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                // Wrapping the string in [] lets JSONArray parse and unescape it, so "\"Busy\""
                // becomes Busy. If parsing fails, the quoted text is shown as-is.
                runCatching { return JSONArray("[$trimmed]").getString(0) }
            }
            if (trimmed.isNotEmpty()) return trimmed
            return "The print box refused the request (HTTP $status) and gave no reason."
        }
    }
}

/**
 * Requests a Wi-Fi network without the internet capability and waits up to
 * [timeoutSeconds] for it to become available.
 *
 * Returns the network together with its callback, or null if the request failed
 * or no network became available in time.
 */
fun requestPrintNetwork(
    context: Context,
    timeoutSeconds: Long = 8,
): Pair<Network, ConnectivityManager.NetworkCallback>? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    // Dropping the internet capability lets a hotspot with no internet access match.
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    // await below blocks the calling thread for up to timeoutSeconds.
    val latch = CountDownLatch(1)
    var captured: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) {
            captured = net
            latch.countDown()
        }
    }

    // If the request throws, no callback was registered, so there is nothing to undo.
    runCatching { cm.requestNetwork(request, callback) }.onFailure { return null }
    latch.await(timeoutSeconds, TimeUnit.SECONDS)
    val net = captured
    if (net == null) {
        // On timeout the callback is unregistered so the request is released. On success it is
        // returned, so the caller can unregister it.
        runCatching { cm.unregisterNetworkCallback(callback) }
        return null
    }
    return net to callback
}
