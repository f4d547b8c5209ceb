/*
 * Sends the pending previous-session report when every precondition holds. SessionTail's flags
 * decide whether a send is due. The previous tail and crash files are read and built into a
 * payload on the IO dispatcher, then wrapped with the event id and posted. Only an acknowledged
 * post clears the pending record.
 */
package com.soltelix.labscapture

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends the previous session's tail while it is pending. The pending record is cleared only after
 * the server has acknowledged the report.
 */
object SessionTailReporter {
    private val inFlight = AtomicBoolean(false)

    suspend fun attempt(
        client: ApiClient?,
        eventId: String?,
        flags: FlagStore?,
        dir: File?,
        enabled: Boolean =
            TelemetryPolicy.mayReport(
                "previous_session_tail",
                Telemetry.isEnabled,
                Telemetry.essentialsAlwaysOn,
            ),
    ) {
        if (client == null || eventId == null || flags == null || !enabled) return
        if (!SessionTail.shouldSend(flags)) return
        // Only one attempt runs at a time, and a concurrent caller returns at once. The finally
        // block releases the guard even if reading or posting throws.
        if (!inFlight.compareAndSet(false, true)) return
        try {
            SessionTail.attempted(flags)
            val startedAt = flags.long(SessionTail.PENDING_STARTED_KEY)
            val payload =
                withContext(Dispatchers.IO) {
                    val tail =
                        TailReader.tail(File(dir, SessionTail.PREVIOUS_FILE))
                    val crash =
                        TailReader.tail(File(dir, SessionTail.CRASH_FILE), 8192, 30)
                    SessionTailPayload.build(tail, crash, startedAt, Instant.now())
                }

            val body =
                JSONObject()
                    .put("kind", "previous_session_tail")
                    .put("event_id", eventId)
                    .put("device_at", Instant.now().toString())
                    .put("payload", payload)
            // A false result leaves the record pending, so a later call retries until the tries
            // run out.
            if (client.postDiagnosticsAcknowledged(body)) SessionTail.sent(flags)
        } finally {
            inFlight.set(false)
        }
    }
}
