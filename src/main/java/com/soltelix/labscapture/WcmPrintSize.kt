package com.soltelix.labscapture

import org.json.JSONObject

/**
 * One print size as the box describes it.
 * `id` looks like `s4x6` or `s4x6_2`: dimensions (with `P` for the
 * decimal point), then an optional print count for multi-up sheets.
 */
data class WcmPrintSize(
    val id: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val resolution: Int,
    val enabled: Boolean,
) {
    /** `"4 x 6"`, or `"12.5 x 19, 2 per sheet"` under a multi-up job. */
    val friendlyName: String
        get() {
            // For `s12P5x19_2`, parts is [`12P5x19`, `2`] and dims is [`12.5`, `19`], giving `12.5
            // x 19, 2 per sheet`.
            val parts = id.removePrefix("s").split("_")
            val dims = parts[0].replace("P", ".").split("x")
            // An id without exactly one `x` is shown as it stands.
            if (dims.size != 2) return id
            val size = "${dims[0]} x ${dims[1]}"
            val perSheet = parts.getOrNull(1)?.toIntOrNull()
            return if (perSheet == null) size else "$size, $perSheet per sheet"
        }

    /** How many prints one job produces on this size. */
    val printsPerSheet: Int
        get() = id.split("_").getOrNull(1)?.toIntOrNull() ?: 1

    companion object {
        /**
         * Missing fields become an empty id or 0; a size counts as enabled unless the box says
         * otherwise.
         */
        fun from(o: JSONObject) = WcmPrintSize(
            id = o.optString("id"),
            imageWidth = o.optInt("imageWidth"),
            imageHeight = o.optInt("imageHeight"),
            resolution = o.optInt("resolution"),
            enabled = o.optBoolean("enabled", true),
        )
    }
}
