package com.soltelix.labscapture

import java.security.MessageDigest

/**
 * Pure path logic for the in-app guide. No Android imports: everything here is
 * plain-JVM testable.
 *
 * Two kinds of remote content:
 *  - image paths (`/help/...`) with an image extension.
 *  - page paths (`/help-app/...`).
 */
object HelpPaths {

    // English uses the unsuffixed manifest path; other languages append their code.
    const val MANIFEST_PATH = "/api/help-app/manifest"
    const val MANIFEST_PATH_ES = "/api/help-app/manifest/es"
    const val ROOT_ES = "/help-app/es"

    /** Single source of truth for which manifest file backs a language. */
    fun manifestPathFor(lang: Lang): String =
        if (lang == Lang.EN) MANIFEST_PATH else "${MANIFEST_PATH}/${lang.code}"

    /** True only for exactly one of the languages' manifest paths. */
    fun isManifestPath(path: String): Boolean = Lang.entries.any { manifestPathFor(it) == path }

    /** The URL-prefix for a language's pages. English uses the unprefixed tree. */
    fun rootFor(lang: Lang): String = if (lang == Lang.EN) "/help-app" else "/help-app/${lang.code}"

    /** The non-English language whose page tree contains [path], if any. */
    fun translatedLangOf(path: String): com.soltelix.labscapture.Lang? =
        com.soltelix.labscapture.Lang.entries.firstOrNull { lang ->
            lang != com.soltelix.labscapture.Lang.EN &&
                (path == rootFor(lang) || path.startsWith("${rootFor(lang)}/"))
        }

    fun isTranslatedPage(path: String): Boolean = translatedLangOf(path) != null

    fun isSpanishPage(path: String): Boolean = path == "/help-app/es" || path.startsWith("/help-app/es/")

    /** The English equivalent of a translated page path. Any other path is returned
     *  unchanged. */
    fun englishEquivalent(path: String): String {
        // English paths and non-help paths fall through unchanged.
        val lang = translatedLangOf(path) ?: return path
        val root = rootFor(lang)
        // /help-app/es maps to /help-app, and /help-app/es/a/b maps to /help-app/a/b.
        return if (path == root) {
            "/help-app"
        } else {
            "/help-app/${path.removePrefix("$root/")}"
        }
    }

    /**
     * Validates the *shape* of a path. Not a routing check on its own — callers
     * still apply isPagePath/isImagePath on top.
     */
    fun isSafeShape(path: String): Boolean {
        if (path.isEmpty() || path.length > 300) return false
        if (!path.startsWith("/")) return false
        // These are substring checks, so a file name like a..png is refused too. A double slash
        // would create an empty segment.
        if (path.contains("..") || path.contains('\\') || path.contains("//")) return false
        // Printable ASCII only.
        if (!path.all { it.code in 0x21..0x7E }) return false
        // No query or fragment.
        if (path.contains('?') || path.contains('#')) return false
        // Percent-encoded traversal sequences, including double-encoded forms.
        val lower = path.lowercase()
        // Rejecting %25 stops double-encoded forms such as %252e, which decode to %2e and then to
        // a dot. Any encoded dot, slash, backslash or NUL is refused outright.
        if (listOf("%2e", "%2f", "%5c", "%00", "%25").any { lower.contains(it) }) return false
        return true
    }

    /**
     * The slash is required so /help-application is not a page path.
     */
    fun isPagePath(path: String): Boolean = isSafeShape(path) &&
        (path == "/help-app" || path.startsWith("/help-app/"))

    /**
     * The length check refuses a bare /help/.
     */
    fun isImagePath(path: String): Boolean = isSafeShape(path) &&
        path.startsWith("/help/") && path.length > "/help/".length &&
        hasImageExtension(path)

    fun hasImageExtension(path: String): Boolean {
        val p = path.lowercase()
        return listOf(".png", ".jpg", ".jpeg", ".webp", ".gif").any(p::endsWith)
    }

    /**
     * A page copy is only safe to serve if it carries this build's version meta tag
     * *and* is a complete document (ends with the closing html tag).
     */
    fun pageMatches(bytes: ByteArray, version: String): Boolean {
        // Invalid UTF-8 bytes decode to replacement characters rather than failing. The meta tag
        // must match exactly, including attribute order and quotes.
        val text = bytes.toString(Charsets.UTF_8)
        return text.contains("<meta name=\"smp-help-version\" content=\"$version\">") &&
            text.trimEnd().endsWith("</html>")
    }

    /** True for a help page path or a help image path. */
    fun isHelpPath(path: String): Boolean = isPagePath(path) || isImagePath(path)

    /**
     * Stable, path-safe cache key for a validated URL path: the hex SHA-256 of the path,
     * which removes characters that are valid in URLs but awkward on disk.
     */
    fun fileNameFor(path: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8))
        // Negative bytes format as two hex digits (-1 gives ff), so the name is always 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun mimeFor(path: String): String {
        val p = path.lowercase()
        return when {
            p.endsWith(".png") -> "image/png"
            p.endsWith(".jpg") || p.endsWith(".jpeg") -> "image/jpeg"
            p.endsWith(".webp") -> "image/webp"
            p.endsWith(".gif") -> "image/gif"
            p.endsWith(".svg") -> "image/svg+xml"
            // Extension checks come first, so /help-app/a.png is typed image/png.
            p.startsWith("/help-app") -> "text/html" // prebaked static pages
            else -> "application/octet-stream"
        }
    }
}
