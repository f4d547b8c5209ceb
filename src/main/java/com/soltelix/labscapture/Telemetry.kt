package com.soltelix.labscapture

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Best-effort telemetry. While enabled it posts a "state" report every [INTERVAL_MS],
 * plus one-shot markers via [mark]. Each report carries the [snapshot] fields, any extra
 * fields and the recent [Tlog] lines. Off by default.
 */
object Telemetry {
    private const val INTERVAL_MS = 5_000L

    /** SharedPreferences key for the persisted toggle. */
    const val PREFS_KEY = "telemetry.reporting"
    @Volatile
    var isEnabled = false

    /** Whether tester builds have reporting forced on (they do not). */
    const val DEFAULT_ON_FOR_TESTERS = false

    /** The essential kinds are reported even with the switch off, on tester builds. */
    val essentialsAlwaysOn: Boolean get() = BuildChannel.isTesterBuild()

    /** Returns the live state fields to report. */
    @Volatile
    private var snapshot: (() -> Map<String, Any?>)? = null

    fun setSnapshot(fields: (() -> Map<String, Any?>)?) { snapshot = fields }

    private var job: Job? = null

    fun start(scope: CoroutineScope, client: () -> ApiClient?, eventId: () -> String?) {
        // Any running loop is cancelled first, so calling start again never leaves two loops
        // posting.
        stop()
        if (!isEnabled) return
        job = scope.launch {
            while (isActive) {
                // The wait comes before the post, so the first report arrives one interval (5 s)
                // after start, not at once.
                delay(INTERVAL_MS)
                // Checked on every round, so turning the switch off silences reports while the
                // loop keeps running.
                if (isEnabled) post(client(), eventId(), "state", emptyMap())
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** One-shot marker, e.g. a capture or a failure. */
    fun mark(scope: CoroutineScope, kind: String, client: ApiClient?, eventId: String?, extra: Map<String, Any?> = emptyMap()) {
        if (!isEnabled) return
        scope.launch { post(client, eventId, kind, extra) }
    }

    private suspend fun post(client: ApiClient?, eventId: String?, kind: String, extra: Map<String, Any?>) {
        // Without a client nothing is built or sent.
        client ?: return
        val payload = JSONObject()
        (snapshot?.invoke() ?: emptyMap()).forEach { (k, v) -> payload.put(k, v ?: JSONObject.NULL) }
        extra.forEach { (k, v) -> payload.put(k, v ?: JSONObject.NULL) }
        payload.put("platform", "android")
        payload.put("log", Tlog.recent(40))
        val body = JSONObject().apply {
            put("kind", kind)
            if (eventId != null) put("event_id", eventId)
            put("device_at", Instant.now().toString())
            put("payload", payload)
        }
        // Any failure to post is dropped, so telemetry never throws into the loop or the caller.
        runCatching { client.postDiagnostics(body) }
    }
}
