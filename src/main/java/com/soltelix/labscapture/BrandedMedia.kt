package com.soltelix.labscapture

/**
 * Builds branded media URLs and reads the server's verdict on whether the
 * bytes it served carry the brand overlay.
 */
object BrandedMedia {

    /**
     * The size to request, with the name sent on the wire.
     */
    enum class Size(val wire: String) { THUMB("thumb"), WEB("web") }

    /**
     * What the server reports it served: whether the bytes are branded, and
     * the reason it gave, if any.
     */
    data class Served(val isBranded: Boolean, val reason: String?)

    /**
     * Read the serve verdict off the variant and branding headers.
     *
     * Only a variant of `branded` counts as branded. An empty branding reason
     * is read as no reason.
     */
    fun served(variantHeader: String?, brandingHeader: String?): Served {
        /**
         * A missing header reads as not branded. Case and surrounding spaces are ignored, so "
         * Branded " counts.
         */
        val branded = variantHeader?.trim()?.lowercase() == "branded"
        /**
         * Lowercasing lets plainNotice match "unusable" whatever case the server sent.
         */
        val reason = brandingHeader?.trim()?.lowercase()?.ifEmpty { null }
        return Served(branded, reason)
    }

    /**
     * The line to show under a photo served plain because the overlay could
     * not be fitted (`unusable`), or null when nothing needs saying.
     */
    fun plainNotice(served: Served?): String? {
        if (served == null || served.isBranded) return null
        return if (served.reason == "unusable") {
            "Shown plain: the overlay cannot be fitted to this shape."
        } else {
            null
        }
    }

    /**
     * The branded media URL for a photo: `GET /api/media/{id}`, or null when
     * the server URL or id is empty or the server URL is not http(s).
     */
    fun url(serverUrl: String, photoId: String, size: Size): String? {
        val base = serverUrl.trim().trimEnd('/')
        val id = photoId.trim()
        if (base.isEmpty() || id.isEmpty()) return null
        if (!base.lowercase().let { it.startsWith("http://") || it.startsWith("https://") }) return null
        // variant=branded is sent explicitly rather than left to the server default.
        return "$base/api/media/$id?size=${size.wire}&variant=branded"
    }
}
