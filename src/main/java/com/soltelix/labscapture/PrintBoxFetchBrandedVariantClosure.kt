/*
 * Builds the media URL from the server, photo id and branded variant query, sends the API key as a
 * header, and packs the body and two response headers into PrintBox.Fetched, closing the
 * connection on every path.
 */
package com.soltelix.labscapture

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

// Downloads the branded variant of a photo; null on a non-2xx answer or an empty body.
internal class PrintBoxFetchBrandedVariantClosure(
    private val server: String,
    private val photoId: String,
    private val apiKey: String,
) : suspend (CoroutineScope) -> PrintBox.Fetched? {
    override suspend fun invoke(scope: CoroutineScope): PrintBox.Fetched? {
        val url = URL("${server.trimEnd('/')}/api/media/$photoId?variant=branded")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("x-api-key", apiKey)
            connectTimeout = 10_000
            readTimeout = 60_000
        }
        return try {
            val code = connection.responseCode
            if (code !in 200..299) return null
            val data = connection.inputStream.use { it.readBytes() }
            if (data.isEmpty()) null
            else PrintBox.Fetched(
                data,
                connection.getHeaderField("x-smp-variant").equals("branded", ignoreCase = true),
                connection.getHeaderField("x-smp-branding"),
            )
        } finally {
            // This runs after the early null return too, so a non-2xx answer still releases the
            // connection.
            connection.disconnect()
        }
    }
}
