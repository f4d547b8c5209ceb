// Part of the stand-in LabServer: sign-in (a token, or the accounts to choose from), me, the device's
// name, device enrolment and backlog counts. Logins, devices and tokens live in accounts.json in the
// store's folder (put it there before the start); the devices' keys are keys the server knows.
// Enrolment is the real server's licence check: the stand-in always refuses it, 409
// no_licenses_available with the account's devices.
package labserver

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * accounts.json: {"logins": [{email, password, accounts: [{tenant_id, name, yours}]}],
 * "devices": [{id, key, tenant_id, label, event_name}], "tokens": {token: {email, tenant_id}},
 * "backlog": {event_id: count}}.
 */
fun LabServer.accountRoutes() {
    val file = File(store.dir, "accounts.json")
    fun read() = store.accounts()
    fun list(o: JSONObject, key: String) = o.optJSONArray(key) ?: JSONArray().also { o.put(key, it) }
    fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }
    fun session(o: JSONObject, call: Call): JSONObject? =
        call.headers.getFirst("authorization")?.removePrefix("Bearer ")?.let { o.optJSONObject("tokens")?.optJSONObject(it) }
    deviceKeys += objects(list(read(), "devices")).map { it.getString("key") }

    route("POST", "api/v1/sign-in", keyed = false) { call ->
        val o = read()
        val body = call.json()
        val login = objects(list(o, "logins")).firstOrNull {
            it.getString("email").equals(body.optString("email").trim(), ignoreCase = true) &&
                it.getString("password") == body.optString("password")
        } ?: return@route Reply.error(401, "Wrong email or password.")
        val accounts = objects(list(login, "accounts"))
        val held = device(o, call.apiKey)
        val asked = body.optString("tenant_id").ifEmpty { null }
        if (asked == null && accounts.size != 1) {
            return@route Reply.json(JSONObject().put("accounts", JSONArray(accounts))
                .put("key_tenant_id", held?.optString("tenant_id")))
        }
        val account = accounts.firstOrNull { asked == null || it.getString("tenant_id") == asked }
            ?: return@route Reply.error(403, "not_a_member")
        val tenant = account.getString("tenant_id")
        val token = UUID.randomUUID().toString()
        val tokens = o.optJSONObject("tokens") ?: JSONObject().also { o.put("tokens", it) }
        tokens.put(token, JSONObject().put("email", login.getString("email")).put("tenant_id", tenant))
        file.writeText(o.toString(2))
        Reply.json(JSONObject().put("token", token).put("tenant_id", tenant).put("account_name", account.optString("name"))
            .put("device_key_bound", call.apiKey?.ifEmpty { null }?.let { held?.optString("tenant_id") == tenant }))
    }
    route("GET", "api/v1/me") { call ->
        val o = read()
        val who = session(o, call)
        val tenant = who?.optString("tenant_id") ?: device(o, call.apiKey)?.optString("tenant_id")
        val name = objects(list(o, "logins")).flatMap { objects(list(it, "accounts")) }
            .firstOrNull { it.getString("tenant_id") == tenant }?.optString("name")
        Reply.json(JSONObject().put("email", who?.optString("email")).put("tenant_id", tenant).put("account_name", name)
            .put("role", "photographer").put("label", device(o, call.apiKey)?.optString("label")))
    }
    route("POST", "api/v1/devices/me/label") { call ->
        val o = read()
        val me = device(o, call.apiKey) ?: return@route Reply.error(404, "device_not_found")
        val body = call.json()
        val label = body.optString("label").trim()
        val previous = body.optString("previous_label").ifEmpty { null }
        when {
            label.isEmpty() -> return@route Reply.error(400, "invalid_label")
            previous != null && previous != me.optString("label") ->
                return@route Reply.error(409, "label_changed", JSONObject().put("label", me.optString("label")))
            objects(list(o, "devices")).any {
                it !== me && it.optString("tenant_id") == me.optString("tenant_id") && it.optString("label").equals(label, ignoreCase = true)
            } -> return@route Reply.error(409, "label_taken")
        }
        me.put("label", label)
        file.writeText(o.toString(2))
        Reply.json(JSONObject().put("label", label))
    }
    route("POST", "api/v1/devices/enroll", keyed = false) { call ->
        val o = read()
        val who = session(o, call) ?: return@route Reply.error(401, "invalid_session")
        val seats = objects(list(o, "devices")).filter { it.optString("tenant_id") == who.optString("tenant_id") }
            .map { JSONObject().put("id", it.optString("id")).put("label", it.optString("label")).put("event_name", it.opt("event_name")) }
        Reply.error(409, "no_licenses_available", JSONObject().put("devices", JSONArray(seats)))
    }
    route("POST", "api/v1/events/{id}/backlog") { call ->
        val o = read()
        val backlog = o.optJSONObject("backlog") ?: JSONObject().also { o.put("backlog", it) }
        backlog.put(call.params.getValue("id"), call.json().getInt("count"))
        file.writeText(o.toString(2))
        Reply.empty()
    }
}

/** accounts.json as it is now; empty before it is put there. */
internal fun LabStore.accounts(): JSONObject = File(dir, "accounts.json").let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }

/** The phone in [accounts] holding [key]; null when the server does not know it. */
internal fun device(accounts: JSONObject, key: String?): JSONObject? {
    val devices = accounts.optJSONArray("devices") ?: return null
    return (0 until devices.length()).map(devices::getJSONObject).firstOrNull { it.optString("key") == key }
}
