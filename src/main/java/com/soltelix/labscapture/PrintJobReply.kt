package com.soltelix.labscapture

import org.json.JSONObject

/**
 * Reads the job id out of a print-job reply.
 */
object PrintJobReply {
    /** Null when the reply has no usable job id or cannot be parsed. */
    fun jobId(body: String): String? =
        runCatching {
            // Null when the body is not JSON, job is missing, id is absent or JSON null, or id is
            // blank after trimming.
            JSONObject(body).optJSONObject("job")
                ?.takeIf { it.has("id") && !it.isNull("id") }
                ?.getString("id")?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
}
