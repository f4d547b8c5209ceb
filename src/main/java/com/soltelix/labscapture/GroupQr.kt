package com.soltelix.labscapture

/**
 * Builds the URL a group's QR code encodes: the group's token under [url]'s base, with the event
 * carried as an `?e=` query param.
 */
object GroupQr {
    fun url(base: String, token: String, eventId: String): String {
        val root = base.trim().let { if (it.endsWith("/")) it else "$it/" }
        return "$root$token?e=${encodeQueryValue(eventId)}"
    }

    /**
     * Percent-encodes (as UTF-8 bytes) everything but ASCII letters and digits and the characters
     * `-._~!$'()*,;:@`, so characters such as `&` or `=` can't split the query.
     */
    private fun encodeQueryValue(v: String): String = buildString {
        fun Char.pctAscii() {
            // Each UTF-8 byte becomes its own escape: "&" gives "%26", "é" gives "%C3%A9".
            for (b in toString().toByteArray(Charsets.UTF_8)) append('%').append("%02X".format(b.toInt() and 0xFF))
        }
        for (ch in v) {
            when {
                // The code < 128 check keeps non-ASCII letters out, so they get percent-encoded.
                ch.isLetterOrDigit() && ch.code < 128 -> append(ch)
                ch in "-._~!\$'()*,;:@" -> append(ch)
                else -> ch.pctAscii()
            }
        }
    }

    /**
     * The `/q/` base under [serverUrl], with trailing slashes removed first.
     * Null when [serverUrl] has no scheme or host.
     */
    fun fallbackBase(serverUrl: String): String? {
        val trimmed = serverUrl.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        // Without "://" the scheme is empty and the result is null, so "example.com" is rejected.
        val scheme = trimmed.substringBefore("://", "")
        val host = trimmed.substringAfter("://", "").substringBefore("/")
        if (scheme.isEmpty() || host.isEmpty()) return null
        return "$trimmed/q/"
    }

    /**
     * The code page address derived from [base]: scheme and trailing slashes removed, a trailing
     * `/q` replaced by `/c`. Null when nothing is left.
     */
    fun codePageText(base: String): String? {
        val trimmed = base.trim()
            .let { s -> listOf("https://", "http://").firstOrNull { s.startsWith(it) }?.let { s.removePrefix(it) } ?: s }
            .trimEnd('/')
            .let { if (it.endsWith("/q")) it.dropLast(2) else it }
        return trimmed.ifEmpty { null }?.let { "$it/c" }
    }
}
