package com.soltelix.labscapture

/** The headers that carry a signed-in operator's session (and, when asked, the device key). */
object OperatorSession {
    fun headers(apiKey: String, sessionToken: String?, sendDeviceKey: Boolean): Map<String, String> = buildMap {
        // A null or blank token adds no authorization header, so the map can come back empty.
        if (!sessionToken.isNullOrBlank()) put("authorization", "Bearer $sessionToken")
        // The device key is sent only when asked for and non-blank.
        if (sendDeviceKey && apiKey.isNotBlank()) put("x-api-key", apiKey)
    }
}
