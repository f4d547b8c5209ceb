/*
 * Fetches Help resources over HttpURLConnection. Each call opens its own connection to the server
 * base plus the path, throws IOException on any status outside 2xx and otherwise returns the whole
 * body.
 */
package com.soltelix.labscapture

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches Help paths from the lab server at [serverUrl]. */
class HelpHttpFetcher(serverUrl: String) : HelpFetcher {
    /**
     * Paths are appended directly, so a trailing slash on the server URL would give a doubled
     * slash before the path.
     */
    private val base = serverUrl.trim().trimEnd('/')

    override fun get(path: String): ByteArray {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Reading responseCode sends the request; error statuses throw before any body is
            // read.
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("$path: HTTP $code")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            conn.disconnect()
        }
    }
}
