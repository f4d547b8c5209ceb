package com.soltelix.labscapture

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Decides whether the server address built into the app should overwrite one stored on an
 * existing install.
 *
 * The decision table runs on strings and booleans and needs no network. The network probe
 * `answers` only asks whether this app's server is reachable at an address: a GET to
 * `{base}/api/v1/events` that counts only when the server's own 401 body appears
 * (`looksLikeOurServer`).
 */
object ServerAddress {

    // Hosts of retired servers; a stored address on one of them is replaced by the default.
    val KNOWN_OLD_HOSTS = listOf("retired-server.example", "")

    private val LOOPBACK = setOf("localhost", "", "::1", "[::1]")

    /** The lower-cased host of [address] — scheme optional, a bare host is read as https —
     *  or null when nothing parses. */
    internal fun host(address: String): String? {
        val raw = address.trim()
        if (raw.isEmpty()) return null
        val withScheme = if ("://" in raw) raw else "https://$raw"
        return runCatching { URI(withScheme).host }.getOrNull()
            ?.lowercase()?.trim()?.ifEmpty { null }
    }

    private fun isLoopback(address: String): Boolean = host(address) in LOOPBACK

    private fun isKnownOld(address: String, knownOld: List<String>): Boolean {
        val h = host(address) ?: return false
        return knownOld.any { it.trim().lowercase() == h }
    }

    /**
     * Whether deciding needs network answers at all: true only when [stored] is not blank,
     * differs from [default], is not a loopback address and is not a known old host. All
     * other cases are settled by the table alone.
     */
    fun needsProbe(
        stored: String,
        default: String,
        knownOld: List<String> = KNOWN_OLD_HOSTS
    ): Boolean {
        if (stored.isBlank()) return false
        if (same(stored, default)) return false
        if (isLoopback(stored)) return false
        if (isKnownOld(stored, knownOld)) return false
        return true
    }

    /**
     * What to do with [stored] when the app would start on [default].
     *
     * A blank or known-old address is switched; the default itself and loopback addresses
     * are kept. Otherwise a switch happens only when the stored address does not answer,
     * the default does, the queue is empty and no event is active. Everything else keeps.
     */
    fun decide(
        stored: String,
        default: String,
        knownOld: List<String>,
        storedAnswers: Boolean?,
        defaultAnswers: Boolean?,
        queueEmpty: Boolean,
        eventActive: Boolean = false
    ): AddressDecision {
        if (stored.isBlank()) return AddressDecision.Switch("no address was stored")
        if (same(stored, default)) return AddressDecision.Keep
        if (isLoopback(stored)) return AddressDecision.Keep
        if (isKnownOld(stored, knownOld)) return AddressDecision.Switch("a known old address")
        if (defaultAnswers == true && storedAnswers == false &&
            queueEmpty && !eventActive
        ) {
            return AddressDecision.Switch("the stored address does not answer and the built-in one does")
        }
        return AddressDecision.Keep
    }

    /**
     * The scheme://host[:port][path] form of a base address, or null when unparseable.
     * Two addresses denote one server iff their normalized forms are equal; scheme and host
     * are lower-cased and default ports are elided (443 with https, 80 with http).
     */
    internal fun normalized(address: String): String? {
        val raw = address.trim().trimEnd('/')
        if (raw.isEmpty()) return null
        val withScheme = if ("://" in raw) raw else "https://$raw"
        val u = runCatching { URI(withScheme) }.getOrNull() ?: return null
        val scheme = u.scheme?.lowercase() ?: return null
        val host = u.host?.lowercase() ?: return null
        val port = when {
            u.port == -1 -> ""
            scheme == "https" && u.port == 443 -> ""
            scheme == "http" && u.port == 80 -> ""
            else -> ":${u.port}"
        }
        return "$scheme://$host$port${(u.rawPath ?: "").trimEnd('/')}"
    }

    /** Equality of two address strings after normalizing. Unparseable sides compare unequal. */
    private fun same(a: String, b: String): Boolean {
        val na = normalized(a) ?: return false
        return na == normalized(b)
    }

    /**
     * Whether [status]/[body] look like this app's server talking: only a
     * `401 {"error":"invalid_api_key"}` counts.
     */
    fun looksLikeOurServer(status: Int, body: String): Boolean {
        if (status != 401) return false
        val error = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return error == "invalid_api_key"
    }

    /**
     * Whether [base] (scheme://host[:port]) answers as this app's server right now. The
     * request carries no key. Timeouts and failures count as "does not answer", and
     * redirects are not followed.
     */
    suspend fun answers(base: String, timeoutMillis: Int = 5_000): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = normalized(base) ?: return@runCatching false
                val connection =
                    URL("$url/api/v1/events").openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = timeoutMillis
                    connection.readTimeout = timeoutMillis
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = "GET"
                    val status = connection.responseCode
                    val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                        ?.bufferedReader()?.use { it.readText().take(2_000) }.orEmpty()
                    looksLikeOurServer(status, body)
                } finally {
                    connection.disconnect()
                }
            }.getOrDefault(false)
        }
}
