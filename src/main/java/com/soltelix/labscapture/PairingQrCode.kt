package com.soltelix.labscapture

import org.json.JSONException
import org.json.JSONObject

object PairingQrCode {
    /** The only payload version this client understands. */
    private const val SUPPORTED_VERSION = 1

    sealed class Result {
        data class Success(val serverUrl: String, val deviceKey: String) : Result()

        /** Missing "v", or a version other than the supported one. */
        data class UnsupportedVersion(val found: Int?) : Result()

        data class MissingFields(val missing: List<String>) : Result()

        /** Not JSON at all. */
        object NotRecognized : Result()
    }

    /**
     * Checks run in order: JSON, then version, then fields. A wrong version is reported even when
     * fields are missing.
     */
    fun parse(raw: String): Result {
        val json = try {
            JSONObject(raw.trim())
        } catch (_: JSONException) {
            return Result.NotRecognized
        }
        // Example: 1 and "1" both read as 1. A number like 1.9 truncates to 1.
        val version = json.intFieldOrNull("v")
        if (version != SUPPORTED_VERSION) return Result.UnsupportedVersion(version)
        // Values are trimmed, so whitespace-only counts as missing.
        val serverUrl = json.optString("serverUrl", "").trim()
        val deviceKey = json.optString("deviceKey", "").trim()
        // Both missing fields are reported together, serverUrl first.
        val missing = buildList {
            if (serverUrl.isEmpty()) add("serverUrl")
            if (deviceKey.isEmpty()) add("deviceKey")
        }
        return if (missing.isNotEmpty()) {
            Result.MissingFields(missing)
        } else {
            Result.Success(serverUrl = serverUrl, deviceKey = deviceKey)
        }
    }

    /** Reads an int given either as a number or as a numeric string. */
    private fun JSONObject.intFieldOrNull(key: String): Int? {
        if (!has(key) || isNull(key)) return null
        return when (val value = opt(key)) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }
}

fun PairingQrCode.Result.isSuccess(): Boolean = this is PairingQrCode.Result.Success
