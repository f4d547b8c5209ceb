package com.soltelix.labscapture

import org.json.JSONObject

/**
 * What a Help book holds: its [version], the page paths, the images with their sizes, the total
 * size and each path's hash (what a refresh reuses by). The server sends it; the held book keeps
 * the one it was installed from.
 */
data class HelpManifest(
    val version: String,
    val pages: List<String>,
    val images: List<Image>,
    val totalBytes: Long,
    val hashes: Map<String, String>,
) {
    data class Image(val path: String, val bytes: Long)

    companion object {
        /**
         * `{version, pages[], images[{path, bytes}], totalBytes, hashes{path: hash}}`, or null when it
         * is not one: no version, or a page or image outside the Help book.
         */
        fun parse(json: String): HelpManifest? = runCatching {
            val o = JSONObject(json)
            // The non-local return leaves parse itself, so a blank or missing version gives null.
            val version = o.optString("version").takeIf { it.isNotBlank() } ?: return null
            val pages = o.getJSONArray("pages").let { a -> (0 until a.length()).map { a.getString(it) } }
            val images = o.optJSONArray("images")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { Image(it.getString("path"), it.getLong("bytes")) }
            }.orEmpty()
            // One bad path or negative image size rejects the whole manifest. It does not drop
            // just that entry.
            if (!pages.all(HelpPaths::isPagePath) || !images.all { HelpPaths.isImagePath(it.path) && it.bytes >= 0 }) return null
            val hashes = o.optJSONObject("hashes")?.let { h -> h.keys().asSequence().associateWith { h.getString(it) } }.orEmpty()
            // A missing totalBytes reads as 0, and missing hashes as an empty map.
            HelpManifest(version, pages, images, o.optLong("totalBytes"), hashes)
        }.getOrNull()
    }
}
