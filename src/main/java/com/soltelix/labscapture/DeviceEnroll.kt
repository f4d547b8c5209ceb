package com.soltelix.labscapture

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Enrolls this handset with the server (POST /api/v1/devices/enroll) to obtain a device key, and
 * decodes the server's answer into an [EnrollOutcome].
 */
object DeviceEnroll {
    private const val NO_LICENSES = "no_licenses_available"

    /**
     * Sign the operator session in and enroll THIS device. With [replaceBoundKey] the server is asked to
     * replace the key already bound, and the device key header is not sent. [handsetId] is sent only
     * when [HandsetId.isValid] accepts it.
     */
    suspend fun enroll(
        serverUrl: String, label: String, sessionToken: String,
        apiKey: String, replaceBoundKey: Boolean = true,
        handsetId: String? = null,
    ): EnrollOutcome = withContext(Dispatchers.IO) {
        val url = runCatching { URL(serverUrl.trim().trimEnd('/') + "/api/v1/devices/enroll") }
            .getOrElse { return@withContext EnrollOutcome.Failure(tr("that server address is not valid", "esa direcci\u00f3n de servidor no es v\u00e1lida", "cette adresse de serveur n\u2019est pas valide", "esse endere\u00e7o de servidor n\u00e3o \u00e9 v\u00e1lido", "diese Serveradresse ist ung\u00fcltig")) }
        var conn: HttpURLConnection? = null
        try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                // Redirects are not followed.
                instanceFollowRedirects = false
                requestMethod = "POST"
                for ((k, v) in headersFor(apiKey, sessionToken, replaceBoundKey)) setRequestProperty(k, v)
                setRequestProperty("accept", "application/json")
                setRequestProperty("content-type", "application/json")
                // Timeouts are in milliseconds: 15 s to connect, 30 s to read.
                connectTimeout = 15000; readTimeout = 30000
                doOutput = true
            }
            conn.outputStream.use { it.write(bodyFor(label, replaceBoundKey, handsetId).toString().toByteArray()) }
            val status = conn.responseCode
            // errorStream can be null, and the next line then falls back to an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            result(status, text)
        } catch (e: Exception) {
            // Any failure while connecting, writing or reading becomes a Failure instead of
            // propagating.
            EnrollOutcome.Failure(ApiError.transportMeaning(e))
        } finally {
            // Errors from disconnect are swallowed so cleanup never replaces the outcome.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * The enroll body: label and platform, plus replace_bound_key when asked and handset_id when it is
     * valid.
     */
    internal fun bodyFor(label: String, replaceBoundKey: Boolean, handsetId: String? = null): JSONObject =
        JSONObject().put("label", label).put("platform", "android").also { body ->
            if (replaceBoundKey) body.put("replace_bound_key", true)
            // A null or invalid handset id is left out of the body, with no error.
            if (HandsetId.isValid(handsetId)) body.put("handset_id", handsetId)
        }

    /**
     * Operator-session headers for the enroll request; the device key is sent only when no bound key is
     * being replaced.
     */
    internal fun headersFor(
        apiKey: String,
        sessionToken: String?,
        replaceBoundKey: Boolean,
    ): Map<String, String> =
        OperatorSession.headers(apiKey, sessionToken, sendDeviceKey = !replaceBoundKey)

    // Decodes an enroll response (status and body) into an outcome.
    internal fun result(status: Int, body: String): EnrollOutcome {
        // A body that is not JSON leaves json null, so a 2xx becomes "no key" and other statuses
        // fall back to the bare status code.
        val json = runCatching { JSONObject(body) }.getOrNull()
        return when {
            status in 200..299 -> {
                // A key made only of whitespace counts as missing.
                val key = (json?.optString("key") ?: "").trim()
                if (key.isEmpty()) return EnrollOutcome.Failure(tr("the server sent no key", "el servidor no envi\u00f3 ninguna clave", "le serveur n\u2019a envoy\u00e9 aucune cl\u00e9", "o servidor n\u00e3o enviou nenhuma chave", "der Server hat keinen Schl\u00fcssel gesendet"))
                EnrollOutcome.Enrolled(
                    key = key, label = json?.optString("label") ?: "",
                    tenantId = json?.optString("tenant_id")?.trim()?.takeIf { it.isNotEmpty() },
                    accountName = json?.optString("account_name")?.trim()?.takeIf { it.isNotEmpty() },
                    replacedDeviceKeyId = json?.optString("replaced_device_key_id")?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
            status == 401 -> EnrollOutcome.InvalidSession
            // A 409 is NoLicenses when the body lists devices or carries the no-licences error
            // code, even with an empty list; any other 409 means the session is already bound.
            status == 409 -> {
                // Listed devices or a no-licences error mean NoLicenses; otherwise the session is already bound.
                val devices = devicesIn(json)
                val noLicenses = json?.optString("error").orEmpty() == NO_LICENSES
                when { devices.isNotEmpty() -> EnrollOutcome.NoLicenses(devices)
                       noLicenses -> EnrollOutcome.NoLicenses(devices)
                       else -> EnrollOutcome.SessionAlreadyBound }
            }
            status == 403 ->
                EnrollOutcome.Failure(tr(
                    "this build is not allowed to ask for one",
                    "esta versi\u00f3n no tiene permiso para pedir una",
                    "cette version n\u2019est pas autoris\u00e9e \u00e0 en demander une",
                    "esta vers\u00e3o n\u00e3o tem permiss\u00e3o para pedir uma",
                    "diese Version darf keinen anfordern",
                ))

            else -> EnrollOutcome.Failure(json?.optString("error")?.takeIf { it.isNotEmpty() } ?: "$status")
        }
    }

    private fun devicesIn(json: JSONObject?): List<LicensedDevice> {
        val arr = json?.optJSONArray("devices") ?: return emptyList()
        // Entries that are not JSON objects are dropped; an entry's id may still be empty.
        return (0 until arr.length()).mapNotNull { i ->
            val d = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = d.optString("id")
            val label = d.optString("label").ifEmpty { tr("Unnamed device", "Dispositivo sin nombre", "Appareil sans nom", "Dispositivo sem nome", "Unbenanntes Ger\u00e4t") }
            LicensedDevice(id = id, label = label, eventName = d.optString("event_name").takeIf { it.isNotEmpty() })
        }
    }

    /** True when there is no key for this address, so the screen should show enrollment. */
    internal fun needsKey(address: String, ring: Map<String, String>): Boolean = DeviceKeyring.key(address, ring) == null

    /** True when the workspace has no key; falls back to the address check when no workspace id is known. */
    internal fun needsKeyHere(workspaceId: String?, address: String, byWorkspace: Map<String, String>, ring: Map<String, String>): Boolean =
        if (workspaceId != null) DeviceKeyring.keyForWorkspace(workspaceId, byWorkspace) == null
        else needsKey(address, ring)

    /** The held key for this workspace (or address) to adopt, or null when the working key is already
     *  set or nothing is held. */
    internal fun heldKeyToAdopt(workingKey: String, workspaceId: String?, address: String,
                       byWorkspace: Map<String, String>, ring: Map<String, String>): String? {
        // A working key that is already set always wins, so nothing held is adopted over it.
        if (workingKey.isNotBlank()) return null
        // A known workspace id decides alone; when that workspace holds no key this returns null
        // without trying the address.
        return if (workspaceId != null) DeviceKeyring.keyForWorkspace(workspaceId, byWorkspace)
        else DeviceKeyring.key(address, ring)
    }
}
