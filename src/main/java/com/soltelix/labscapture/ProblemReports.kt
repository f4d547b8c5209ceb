package com.soltelix.labscapture

import android.os.Build
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bounded diagnostic telemetry. A shooter writes [message]; the facts, this
 * device's bounded log, and the bound event are attached automatically.
 *
 * [submit] sends now or parks the report in [ProblemOutbox]; [flush] retries
 * later under the same client_report_id.
 *
 * The upload seam returns a [Result]; a send that throws counts as [Result.RETRY].
 */
object ProblemReports {

    enum class Result { SENT, REJECTED, RETRY }
    enum class Submitted { SENT, SAVED, REJECTED }

    fun canSend(message: String): Boolean = message.isNotBlank()

    /** 2xx is sent; 401, 429, no code and anything outside 4xx retry; other 4xx is rejected. */
    fun classify(httpCode: Int?): Result = when (httpCode) {
        null -> Result.RETRY
        in 200..299 -> Result.SENT
        // These two are treated as temporary, so the report is parked instead of being given up.
        401, 429 -> Result.RETRY
        in 400..499 -> Result.REJECTED
        else -> Result.RETRY
    }

    fun words(s: Submitted): String = when (s) {
        Submitted.SENT -> tr("Sent. Thank you.", "Enviado. Gracias.", "Envoyé. Merci.", "Enviado. Obrigado.", "Gesendet. Vielen Dank.")
        Submitted.SAVED -> tr("Saved. It will be sent when this phone has signal.", "Guardado. Se enviará cuando este teléfono tenga señal.", "Enregistré. Il sera envoyé quand ce téléphone aura du signal.", "Salvo. Será enviado quando este celular tiver sinal.", "Gespeichert. Es wird gesendet, sobald dieses Handy Empfang hat.")
        Submitted.REJECTED -> tr("This report could not be sent. Please tell Sam directly.", "No se pudo enviar este reporte. Por favor, avise directamente a Sam.", "Ce rapport n’a pas pu être envoyé. Veuillez prévenir Sam directement.", "Não foi possível enviar este relatório. Avise o Sam diretamente.", "Dieser Bericht konnte nicht gesendet werden. Bitte sagen Sie Sam direkt Bescheid.")
    }

    /**
     * Caps both the log that build asks Tlog for and the lines that body keeps.
     */
    const val LOG_LINES = 300

    /** Copies [facts] and adds the shooter's chosen kind under "feedbackType". */
    fun factsAdding(type: FeedbackType, facts: Map<String, Any?>): Map<String, Any?> =
        LinkedHashMap<String, Any?>(facts).apply { put("feedbackType", type.fact) }

    /**
     * Builds the report JSON. The last [LOG_LINES] log lines and the message are
     * scrubbed; [eventId] is attached only when non-null.
     */
    fun body(
        clientReportId: String,
        message: String,
        facts: Map<String, Any?>,
        log: List<String>,
        eventId: String?,
        deviceAtIso: String,
    ): JSONObject {
        val f = JSONObject().apply { for ((k, v) in facts) put(k, DiagnosticFacts.jsonValue(v)) }
        val lines = JSONArray().apply {
            for (line in log.takeLast(LOG_LINES)) put(TelemetryPolicy.scrub(line))
        }
        // The message is trimmed before scrubbing, so surrounding whitespace never reaches the
        // report.
        return JSONObject()
            .put("client_report_id", clientReportId)
            .put("platform", "android")
            .put("message", TelemetryPolicy.scrub(message.trim()))
            .put("facts", f)
            .put("log", lines)
            .put("device_at", deviceAtIso)
            .also { if (eventId != null) it.put("event_id", eventId) }
    }

    /** What the shooter chose and wrote, taken before the id is minted. */
    class Draft(val type: FeedbackType, val note: String)

    fun draft(type: FeedbackType, note: String) = Draft(type, note)

    /** A new client_report_id; a parked report keeps its own when it is sent again. */
    fun mintId(): String = UUID.randomUUID().toString()

    /** A report ready to go out through [client], or into [outbox] when it cannot yet. */
    class Outgoing(val body: JSONObject, private val outbox: ProblemOutbox, private val client: ApiClient?) {
        /**
         * With no client, the call yields null, which classify turns into RETRY, so the report is
         * parked instead of lost.
         */
        suspend fun submit(): Submitted = ProblemReports.submit(outbox, body) { classify(client?.postProblemReport(it)) }
    }

    /** The report of [draft] under [id], with the facts of the app, this phone and [store]'s event and queue. */
    fun build(draft: Draft, store: AppStore, id: String): Outgoing {
        val q = store.queueState
        val facts = linkedMapOf<String, Any?>(
            "appVersion" to BuildConfig.VERSION_NAME,
            "phone" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "android" to Build.VERSION.SDK_INT,
            "event" to store.event?.name,
            "sources" to store.enabledSources.map { it.name.lowercase() },
            "queuePending" to q.pending,
            "queueConfirmed" to q.confirmedUploadIds.size,
            "queueError" to q.lastError,
        )
        LastCamera.addTo(facts, System.currentTimeMillis(), null)
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        val body = body(id, draft.note, factsAdding(draft.type, facts), Tlog.recent(LOG_LINES), store.event?.id, Instant.now().toString())
        return Outgoing(body, store.problemOutbox, store.client)
    }

    suspend fun submit(
        outbox: ProblemOutbox,
        body: JSONObject,
        send: suspend (JSONObject) -> Result,
    ): Submitted = when (runCatching { send(body) }.getOrDefault(Result.RETRY)) {
        Result.SENT -> Submitted.SENT
        Result.REJECTED -> Submitted.REJECTED
        // Only RETRY is parked; a rejected report is neither stored nor tried again.
        Result.RETRY -> { outbox.add(body); Submitted.SAVED }
    }

    /**
     * Sends parked reports oldest-first and stops at the first retry. A report
     * the server refused is dropped rather than retried. Returns how many were
     * delivered.
     */
    suspend fun flush(
        outbox: ProblemOutbox,
        send: suspend (JSONObject) -> Result,
    ): Int {
        var delivered = 0
        // This loop walks a snapshot read once. Each remove rewrites storage but does not change
        // the list being walked.
        for (body in outbox.all()) {
            val id = body.optString("client_report_id")
            when (runCatching { send(body) }.getOrDefault(Result.RETRY)) {
                Result.SENT -> { outbox.remove(id); delivered++ }
                Result.REJECTED -> outbox.remove(id)
                // Later reports are left untouched in their oldest-first order. For example, with
                // three parked, SENT then RETRY returns 1 and leaves the second and third.
                Result.RETRY -> return delivered
            }
        }
        return delivered
    }
}
