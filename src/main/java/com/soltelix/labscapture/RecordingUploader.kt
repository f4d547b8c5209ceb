package com.soltelix.labscapture

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Background carrier for the [RecordingUpload] pipeline: sends up to three
 * ready recordings per pass, oldest first. A file whose parts are not all
 * acknowledged is left untouched for the next hint.
 *
 * Tester-build only. The sender is reached through [send], which defaults
 * to the acknowledged diagnostics call but can be replaced by tests.
 */
object RecordingUploader {

    private val running = AtomicBoolean(false)
    /** Consumed by the next attempt; put back when that attempt cannot run. */
    private val hinted = AtomicBoolean(false)

    /** Sends one assembled part, returning true on server acknowledgement. */
    @Volatile
    internal var send: suspend (ApiClient, org.json.JSONObject) -> Boolean =
        { api, body -> api.postDiagnosticsAcknowledged(body) }

    /** Marks that the next attempt should run. */
    fun hint() {
        hinted.set(true)
    }

    /**
     * Runs one pass if a hint is pending (or [force] is set) and a client is
     * available. At most one pass runs at a time.
     */
    suspend fun attempt(
        client: ApiClient?,
        eventId: String?,
        directory: File,
        force: Boolean = false
    ) {
        if (!BuildChannel.isTesterBuild()) return
        // Consuming the hint up front means two callers cannot both act on one signal; each early
        // return below puts it back.
        val hintedNow = hinted.getAndSet(false)
        if (!force && !hintedNow) return
        if (client == null) {
            if (hintedNow) hinted.set(true) // keep the signal until a client exists
            return
        }
        // Only one pass may run. A caller that loses this race restores its hint so the running
        // pass, or a later one, still sees it.
        if (!running.compareAndSet(false, true)) {
            if (hintedNow) hinted.set(true)
            return
        }
        try {
            var leftover = false
            val files = directory.listFiles { f -> RecordingUpload.isReadyToSend(f.name) }
                ?.sortedBy { it.lastModified() }
                ?: emptyList()
            for (file in files.take(3)) {
                // An unreadable file is skipped without setting leftover, so it alone does not
                // trigger a retry.
                val text = runCatching { file.readText() }.getOrNull() ?: continue
                val split = RecordingUpload.split(text.split("\n"))
                var allOk = true
                for ((i, lines) in split.parts.withIndex()) {
                    val body = RecordingUpload.body(
                        name = file.name,
                        part = i + 1,
                        count = split.parts.size,
                        lines = lines,
                        truncated = split.truncated,
                        eventId = eventId
                    )
                    // Any failed part stops the whole file. Parts already sent are sent again next
                    // time, because the file stays unrenamed.
                    if (!send(client, body)) {
                        allOk = false
                        break
                    }
                }
                if (allOk) {
                    RecordingUpload.sentName(file.name)?.let { sent ->
                        file.renameTo(File(file.parentFile, sent))
                    }
                } else {
                    leftover = true
                    break
                }
            }
            // With more than three ready files or a failure, work remains, so the hint is
            // re-armed.
            if (leftover || files.size > 3) hinted.set(true) // keep trying later
            prune(directory)
        } finally {
            // Released in finally so a thrown error cannot block every later pass.
            running.set(false)
        }
    }

    /** Bounds the directory: sent files beyond the newest eight are deleted. */
    private fun prune(directory: File) {
        val sent = directory.listFiles { f -> f.name.endsWith("-auto-sent.jsonl") } ?: return
        sent.sortedByDescending { it.lastModified() }
            .drop(8)
            .forEach { it.delete() }
    }
}
