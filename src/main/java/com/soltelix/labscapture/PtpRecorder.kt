package com.soltelix.labscapture

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Captures every PTP command the app issues into a JSONL transcript, so a session can be
 * replayed offline.
 *
 * Each run writes one file into the app's private recordings directory, bounded at 20 MB.
 *
 * Nothing on the capture path is allowed to disturb the capture itself. Every write is wrapped, and
 * a failure costs that run its transcript, never the camera connection.
 */
object PtpRecorder {

    /**
     * file, seq, written and truncated are read and written only while holding lock.
     */
    private var file: File? = null
    private var seq = 0
    private var written = 0
    private var truncated = false
    private val lock = Any()

    /**
     * True once the recording switch has been thrown. While it is off, [begin] and [record] are a
     * single branch that returns.
     */
    @Volatile
    var isEnabled: Boolean = false

    /** Where this run is being written, for the status line. Null when nothing has been recorded. */
    @Volatile
    var currentPath: String? = null
        private set

    const val PREFS_KEY = "ptp.recording"

    /** Size ceiling for one transcript; recording stops once it would be passed. */
    private const val MAX_BYTES = 20 * 1024 * 1024

    /** The writable directory, created on first use. */
    fun directory(context: Context): File =
        File(context.filesDir, "ptp-recordings").apply { mkdirs() }

    /** The recordings on the phone, newest first. */
    fun recordings(context: Context): List<File> =
        directory(context).listFiles { f -> f.extension == "jsonl" }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()

    /** Deletes every recording. */
    fun deleteAll(context: Context) = recordings(context).forEach { it.delete() }

    /** True while an [auto] transcript is open: it records whatever the switch says. */
    @Volatile
    private var auto = false

    /**
     * Opens a new transcript named after the camera body and the current time, unless one is
     * already open. An [auto] one (a body that records on its own, [RecordingUpload]) is written
     * as `recording-<stamp>-auto.jsonl` even with the switch off.
     */
    fun begin(context: Context, body: String, auto: Boolean = false) {
        // Unlocked fast path. Here auto is the parameter, which shadows the field, so an auto
        // transcript opens even with the switch off.
        if (!isEnabled && !auto) return
        synchronized(lock) {
            // Only one transcript is open at a time; a second begin is ignored, whatever its auto
            // flag.
            if (file != null) return
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            // A slash in the body name would otherwise make the file name point into a
            // subdirectory.
            val model = body.replace("/", "-").replace(" ", "-")
            val out = File(directory(context), if (auto) "recording-$stamp${RecordingUpload.AUTO_MARKER}.jsonl" else "$model-$stamp.jsonl")
            val header = PtpTranscript.Header(
                "1.0",
                device = "${Build.MANUFACTURER} ${Build.MODEL}",
                system = "Android ${Build.VERSION.RELEASE}",
                body = body,
                startedAt = Instant.now().toString(),
            )
            runCatching {
                out.writeText(PtpTranscript.encodeHeader(header))
                // State is set only after the header is on disk, so a failed open leaves file null
                // and record a no-op.
                file = out
                this.auto = auto
                currentPath = out.absolutePath
                seq = 0
                // The header counts toward MAX_BYTES.
                written = out.length().toInt()
                truncated = false
                Tlog.d("recorder: started ${out.name}")
            }.onFailure { Tlog.w("recorder: could not open ${out.name}", it) }
        }
    }

    /**
     * Writes one entry, if the switch is on and a file is open. The caller passes everything, so
     * this file stays ignorant of the session's shape.
     */
    fun record(
        label: String,
        opcode: Int,
        params: List<Long>,
        data: ByteArray?,
        responseCode: Int?,
        error: Throwable?,
        milliseconds: Int,
        transactionId: Long? = null,
        responseParams: List<Long>? = null,
    ) {
        // Here auto is the field, so an open auto transcript keeps recording with the switch off.
        if (!isEnabled && !auto) return
        synchronized(lock) {
            val out = file ?: return
            if (truncated) return
            // seq is bumped before the ceiling check, so the refused entry still uses a number.
            val entry = PtpTranscript.entry(
                seq = ++seq,
                at = Instant.now().toString(),
                label = label,
                opcode = opcode,
                params = params,
                data = data ?: ByteArray(0),
                responseCode = responseCode,
                error = error,
                milliseconds = milliseconds,
                transactionId = transactionId,
                responseParams = responseParams,
            )
            val line = PtpTranscript.encodeEntry(entry)
            // The entry that would pass the ceiling is not written, and neither is any after it.
            if (written + line.length > MAX_BYTES) {
                truncated = true
                Tlog.d("recorder: hit the ${MAX_BYTES / (1024 * 1024)} MB ceiling, stopping this transcript")
                return
            }
            runCatching {
                out.appendText(line)
                written += line.length
            }.onFailure {
                // A failed append may leave a partial line, so nothing more is written after it.
                truncated = true
                Tlog.w("recorder: append failed, stopping this transcript", it)
            }
        }
    }

    /** Closes the open transcript, if there is one, and returns it. */
    fun end(): File? {
        synchronized(lock) {
            val out = file ?: return null
            Tlog.d("recorder: closed ${out.name} after $seq command(s), $written bytes")
            // currentPath is left set, so the status line still shows the last transcript after it
            // closes.
            file = null
            auto = false
            return out
        }
    }
}
