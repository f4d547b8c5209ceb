/*
 * Drives a USB-attached DNP printer: it watches attach and detach broadcasts, keeps one
 * DnpSession, reads the printer's state into Compose state, and runs queued prints one at a time.
 * enqueue adds Queued items to waiting and starts a single drain coroutine. drain takes the items
 * in order and hands each to runOne, which prepares pixels, checks status, media and prints left,
 * sends, watches the job, then lets UsbPrintConfirm.decide turn what it saw into a verdict.
 * Blocking USB reads go to Dispatchers.IO and pixel work to Dispatchers.Default through
 * withContext. Every outcome lands in log, which is saved as JSON in filesDir and capped at 500
 * entries, and a diagnostic text file keeps a timestamped trace.
 */
package com.soltelix.labscapture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Prints to a DNP printer over USB, reached through [PrintBox].
 *
 * Watches for the printer being plugged in and out, keeps a [DnpSession]
 * open, reads the printer's state (media, prints left, firmware, serial) and
 * runs a queue of prints, one at a time.
 *
 * The USB I/O runs on Dispatchers.IO, so the main thread is never blocked.
 */
class UsbPrintBox(
    internal val context: Context,
    internal val printBox: PrintBox,
) {

    /** Lock for work on the USB session. */
    internal val lock = Mutex()
    /**
     * The loop and drain jobs start on the main thread, and runOne resumes here after each
     * withContext, so its own writes to the state below happen on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())
    /**
     * Non-null and active means activate already ran; release cancels it and sets it back to null
     * so a later activate starts a new loop.
     */
    private var loopJob: Job? = null
    /**
     * At most one drain runs at a time; enqueue launches a new one only when this one is not
     * active.
     */
    private var drainJob: Job? = null
    /**
     * Set only after registration succeeds, so it guards against registering twice and lets
     * stopWatchingAttachAndDetach unregister exactly that instance.
     */
    private var usbReceiver: BroadcastReceiver? = null

    // State - Compose reads these directly, so every screen that watches the
    // printer repaints when it changes.
    var link by mutableStateOf(UsbLinkState.NO_DEVICE)
        internal set
    var model by mutableStateOf<String?>(null)
        internal set
    /**
     * The printer's status number; 0 is the only value canPrint and runOne treat as ready.
     */
    var statusCode by mutableStateOf<Int?>(null)
        internal set
    /**
     * Written by readInfo and by runOne's fresh read just before sending; DnpMedia.takes4x6
     * decides whether it fits.
     */
    var mediaCode by mutableStateOf<Int?>(null)
        private set
    /**
     * Updated from the counts read before and after each print, and by readInfo.
     */
    var printsLeft by mutableStateOf<Int?>(null)
        private set
    /**
     * Read only while null, so forgetPrinterFacts must clear it before a different printer's value
     * is picked up.
     */
    var firmware by mutableStateOf<String?>(null)
        private set
    var serial by mutableStateOf<String?>(null)
        private set
    var failure by mutableStateOf<String?>(null)
        internal set
    /** The last outcome, for the printers screen: why a print failed or was not
     *  confirmed. Cleared when a print is confirmed. */
    var lastError by mutableStateOf<String?>(null)
    /** Short step text for an in-flight image print. */
    var phase by mutableStateOf<String?>(null)
        private set
    /** Prints waiting for the printer after the current one finishes. */
    val waiting: SnapshotStateList<Queued> = mutableStateListOf()
    /** The print being run right now. */
    var currentPrint by mutableStateOf<Queued?>(null)
        private set
    /**
     * Counts for the current batch; enqueue resets both counters only when no drain is active and
     * nothing is printing, so prints added mid-batch add to the same totals.
     */
    var queuePrinted by mutableStateOf(0)
        private set
    /**
     * Counts both FAILED and UNKNOWN verdicts, plus items failed because the link dropped.
     */
    var queueFailed by mutableStateOf(0)
        private set
    /**
     * Set in drain's finally block from the two counters, and cleared by enqueue and
     * dismissQueueReport.
     */
    var queueReport by mutableStateOf<String?>(null)
    /** Every print, confirmed or not, oldest first, so a user can see which
     *  outputs printed and which only reached the USB line. */
    val log: SnapshotStateList<PrintRecord> = mutableStateListOf()
    /**
     * Remembers which device was asked for permission; retry resets it so the ask can happen
     * again.
     */
    internal val permissionAsk = UsbPermissionAsk()

    /**
     * The getter builds a new File each time, resolved against the app's private files directory.
     */
    private val logFile get() = File(context.filesDir, LOG_FILE)

    /**
     * Reloads the saved log; any read or parse error is swallowed, so a missing or corrupt file
     * leaves the log empty, or holding only the entries read before the error.
     */
    init {
        runCatching {
            if (logFile.exists()) {
                val arr = JSONArray(logFile.readText())
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects, or that PrintRecord.from returns null
                    // for, are skipped.
                    arr.optJSONObject(i)?.let { PrintRecord.from(it) }?.let(log::add)
                }
            }
        }
    }

    /** Decided continuously from what is known, so a change in any input (the
     *  user turning printing on/off, finding the printer) lands immediately. */
    val status: PrintBoxStatus
        get() = UsbPrintStatus.of(
            printingEnabled = printBox.printingEnabled,
            link = link,
            model = model,
            statusCode = statusCode,
            printsLeft = printsLeft,
            mediaCode = mediaCode,
            failure = failure,
        )

    /** Ready and the paper is 4x6 - the one thing it will print. */
    val canPrint: Boolean
        get() = link == UsbLinkState.OPEN && statusCode == 0 && DnpMedia.takes4x6(mediaCode)

    /**
     * For example, 2 waiting plus one current print gives 3.
     */
    val queueDepth: Int
        get() = waiting.size + if (currentPrint == null) 0 else 1

    /**
     * True when the operation is printing now or still waiting, which lets a caller check before
     * queueing the same output again.
     */
    fun isInFlightOrQueued(opId: String): Boolean =
        currentPrint?.request?.opId == opId || waiting.any { it.request.opId == opId }

    /**
     * The newest record for the operation that is PRINTED or UNKNOWN; null if only failures, or
     * nothing, exist.
     */
    fun lastPrint(opId: String): PrintRecord? =
        log.lastOrNull { it.opId == opId && it.outcome != PrintOutcome.FAILED }

    /**
     * Time of the last readInfo call in epoch milliseconds, set even when the reads fail.
     */
    internal var lastInfoAt = 0L
    /**
     * retry sets this to zero to drop any wait before the next open attempt.
     */
    internal var lastOpenAttempt = 0L
    /**
     * The open session; closeSession closes it and clears it together with openDevice.
     */
    internal var session: DnpSession? = null
    /**
     * runOne reads this device's vendor and product ids to choose the tolerance for the count
     * check.
     */
    internal var openDevice: UsbDevice? = null

    private val diagFile get() = File(context.filesDir, DIAG_FILE)
    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own formatter and diag can be
     * called from any thread.
     */
    private fun stamp(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    /** Append a line to the diagnostic log file, which starts over once it
     *  passes 2 MB. */
    internal fun diag(line: String) {
        Tlog.d("usbprint: $line")
        // File errors are swallowed so a logging failure never throws into the print path.
        runCatching {
            // Past 2 MB (2,097,152 bytes) the file is deleted, so the next line starts a fresh
            // file; a missing file reports length 0 and is simply created.
            if (diagFile.length() > 2 * 1024 * 1024) diagFile.delete()
            diagFile.appendText("${stamp()} $line\n")
        }
    }

    /** The last [lines] lines of the diagnostic log, or none if it can't be read. */
    fun diagTail(lines: Int = 60): List<String> =
        runCatching { diagFile.readLines().takeLast(lines) }.getOrDefault(emptyList())

    /** Begin watching for the printer. Safe to call repeatedly. */
    fun activate() {
        // Calling again while the loop runs changes nothing, not even the receiver.
        if (loopJob?.isActive == true) return
        watchAttachAndDetach()
        // The loop body is UsbPrintBoxActivateClosure, which is handed this box.
        loopJob = scope.launch(block = UsbPrintBoxActivateClosure(this))
    }

    private fun watchAttachAndDetach() {
        // Already registered, so nothing to do.
        if (usbReceiver != null) return
        val receiver = UsbPrintBoxWatchAttachAndDetachReceiverClosure(this)
        val filter = IntentFilter()
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        // If registration throws, usbReceiver stays null and a later activate tries again.
        runCatching {
            // API 33 and later take an explicit exported flag; older versions use the two-argument
            // call.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            usbReceiver = receiver
        }
    }

    private fun stopWatchingAttachAndDetach() {
        // An unregister error is ignored, and the field is cleared either way.
        usbReceiver?.let { runCatching { context.unregisterReceiver(it) } }
        usbReceiver = null
    }

    /** Re-check now: forget any backoff and the earlier permission ask, so the
     *  loop retries at once. */
    fun retry() {
        // Zeroing the last open attempt time makes any time-based wait on it already elapsed.
        lastOpenAttempt = 0L
        permissionAsk.reset()
        diag("retry asked for")
    }

    fun askPermission() {
        // Only the first printer found is used; the call returns silently when none is attached.
        val device = AndroidDnpUsb.findPrinters(AndroidDnpUsb.manager(context)).firstOrNull() ?: return
        // The ask is recorded by device name and id before the system permission request is made.
        permissionAsk.markAsked(device.deviceName, device.deviceId)
        diag("asking for USB permission for ${device.deviceName}")
        AndroidDnpUsb.requestPermission(context, AndroidDnpUsb.manager(context), device)
    }

    /** Stop watching and drop the link. */
    internal suspend fun release() {
        // The session is closed on the IO dispatcher through UsbPrintBoxReleaseSessionClosure.
        withContext(Dispatchers.IO, UsbPrintBoxReleaseSessionClosure(this))
        stopWatchingAttachAndDetach()
        // Only link, status and model are reset; media, prints left, firmware and serial stay
        // until forgetPrinterFacts.
        link = UsbLinkState.NO_DEVICE; statusCode = null; model = null
        loopJob?.cancel()
        loopJob = null
    }

    /**
     * Any close error is ignored, and both fields are cleared regardless, so runOne sees no
     * session and fails at once.
     */
    internal fun closeSession() {
        runCatching { session?.close() }
        session = null; openDevice = null
    }

    /** Forget the remembered facts about the printer. */
    internal fun forgetPrinterFacts() {
        // Link state and failure are left as they are.
        statusCode = null; mediaCode = null; printsLeft = null
        firmware = null; serial = null; model = null
    }

    /** Read the printer's state on the IO dispatcher. */
    internal suspend fun refresh() {
        withContext(Dispatchers.IO, UsbPrintBoxRefreshPrinterStateClosure(this))
    }

    /** Read media and prints left, and firmware and serial while still unknown.
     *  A read that fails leaves that value unknown. */
    internal fun readInfo(s: DnpSession) {
        // The timestamp is taken before the reads, so it moves even if every read fails.
        lastInfoAt = System.currentTimeMillis()
        // Each read stands alone: a failed MEDIA read leaves mediaCode null without stopping the
        // MQTY read.
        mediaCode = runCatching { s.number(DnpQueries.MEDIA) }.getOrNull()
        printsLeft = runCatching { s.number(DnpQueries.MQTY) }.getOrNull()
        if (firmware == null) {
            // An empty reply is stored as null, so firmware is asked for again on the next
            // readInfo.
            firmware = runCatching { DnpReply.text(s.query(DnpQueries.FVER)).takeIf { it.isNotEmpty() } }.getOrNull()
        }
        if (serial == null) {
            serial = runCatching { DnpReply.text(s.query(DnpQueries.SERIAL)).takeIf { it.isNotEmpty() } }.getOrNull()
        }
    }

    /** A text report about the printer, built on the IO dispatcher. */
    suspend fun buildReport(): String =
        withContext(Dispatchers.IO, UsbPrintBoxBuildPrinterReportClosure(this))

    /**
     * Drops only the prints not yet started; the one in currentPrint runs to its end, and dropped
     * items get no log entry.
     */
    fun cancelQueue() {
        waiting.clear()
    }

    fun dismissQueueReport() {
        queueReport = null
    }

    /** Queue prints to be sent one by one. Returns how many were queued: none
     *  when printing is off. The drain fails what is left if it loses its link. */
    fun enqueue(
        requests: List<PrintBox.Request>,
        prepared: Prepared? = null,
        rotate: Boolean? = null,
    ): Int {
        // Nothing is queued and 0 is returned for an empty list or when printing is off.
        if (requests.isEmpty() || !printBox.printingEnabled) return 0
        if (drainJob?.isActive != true && currentPrint == null) {
            queuePrinted = 0
            queueFailed = 0
        }
        queueReport = null
        // Copies and branding are taken from the settings at enqueue time, so later changes leave
        // already queued items alone.
        val copies = printBox.copies.coerceAtLeast(1)
        val branded = printBox.wantBranded
        // The prepared pixels go only to the request whose opId matches; for example, with three
        // requests and pixels for one, only that one carries them.
        requests.forEach { request ->
            waiting += Queued(
                id = UUID.randomUUID().toString(),
                request = request,
                copies = copies,
                branded = branded,
                rotate = rotate,
                prepared = prepared?.takeIf { it.opId == request.opId },
            )
        }
        // Makes sure the printer loop is running before the drain needs a link.
        activate()
        if (drainJob?.isActive != true) {
            drainJob = scope.launch(block = UsbPrintBoxDrainQueueClosure(this))
        }
        return requests.size
    }

    /**
     * Runs items strictly in order, one at a time, until the queue is empty or the link is lost.
     */
    internal suspend fun drain() {
        try {
            while (true) {
                val next = if (waiting.isEmpty()) null else waiting.removeAt(0)
                if (next == null) break
                currentPrint = next
                // UNKNOWN counts as a failure for the batch report, though its log record stays
                // UNKNOWN.
                when (runOne(next)) {
                    UsbPrintConfirm.Verdict.PRINTED -> queuePrinted++
                    UsbPrintConfirm.Verdict.UNKNOWN,
                    UsbPrintConfirm.Verdict.FAILED -> queueFailed++
                }
                currentPrint = null
                phase = null
                // After each print, a lost link fails every remaining item with the same message;
                // for example, with 4 waiting and the link lost during the first, that one is
                // counted by its verdict and the other 3 as failed.
                if (link != UsbLinkState.OPEN) {
                    while (waiting.isNotEmpty()) {
                        failed(
                            waiting.removeAt(0),
                            tr(
                                "The printer was not connected by USB, so this print was not sent.",
                                "La impresora no estaba conectada por USB, por lo que esta impresión no se envió.",
                                "L’imprimante n’était pas connectée par USB, donc cette impression n’a pas été envoyée.",
                                "A impressora não estava conectada por USB, então esta impressão não foi enviada.",
                                "Der Drucker war nicht per USB verbunden, daher wurde dieser Abzug nicht gesendet.",
                            ),
                        )
                        queueFailed++
                    }
                    break
                }
            }
        } finally {
            // The finally block also runs on cancellation, so the current print is cleared and the
            // report is always written.
            currentPrint = null
            phase = null
            queueReport = PrintQueueLabel.summary(queuePrinted, queueFailed)
        }
    }

    /**
     * Saves one outcome, in memory and on disk, and traces it to the diag file.
     */
    private fun record(
        item: Queued,
        outcome: PrintOutcome,
        detail: String,
        jobId: String,
        branded: Boolean,
        firstWorkingAt: Long?,
        startedAt: Long,
    ) {
        // The record's id and jobId are both the job id, and the size is always recorded as 4x6.
        val entry = PrintRecord(
            id = jobId,
            jobId = jobId,
            opId = item.request.opId,
            name = item.request.name,
            atMillis = startedAt,
            sizeId = "4x6",
            copies = item.copies,
            outcome = outcome,
            detail = detail,
            branded = branded,
        )
        log.add(entry)
        // When a 501st entry arrives, the oldest is removed.
        while (log.size > 500) log.removeAt(0)
        // The whole log is rewritten on every record; a write error is ignored, and the in-memory
        // log still holds the entry.
        runCatching {
            val json = JSONArray()
            log.forEach { json.put(it.toJson()) }
            logFile.writeText(json.toString())
        }
        diag("print ${item.request.opId} x${item.copies}: $outcome. $detail")
    }

    private fun failed(
        item: Queued,
        why: String,
        startedAt: Long = System.currentTimeMillis(),
    ): UsbPrintConfirm.Verdict {
        // Sets lastError, records a FAILED entry under job id usb-<id>, and returns FAILED so
        // callers can return it directly.
        lastError = why
        record(item, PrintOutcome.FAILED, why, "usb-${item.id}", item.branded, null, startedAt)
        return UsbPrintConfirm.Verdict.FAILED
    }

    internal suspend fun pixelsFor(item: Queued): Pair<IntArray, Boolean>? {
        var ready = item.prepared
        // Prepared pixels are reused only when opId, branded request and rotate all match this
        // item; otherwise the source is resolved again.
        if (ready?.isFor(item.request.opId, item.branded, item.rotate) != true) ready = null
        if (ready != null) return ready.argb to ready.branded
        // A Problem puts its reason in lastError and returns null, which runOne turns into a
        // failed record.
        val outcome = printBox.resolveSource(item.request.opId, item.branded)
        if (outcome is PrintBox.SourceOutcome.Problem) {
            lastError = outcome.why
            return null
        }
        // With Problem ruled out, the outcome is cast to Ready.
        val picked = (outcome as PrintBox.SourceOutcome.Ready).source
        val width = UsbPrintSizes.width
        val height = UsbPrintSizes.height
        // Rendering to the printer size runs on Dispatchers.Default; a null result sets a message
        // naming the width and height.
        val px =
            withContext(Dispatchers.Default, UsbPrintBoxPixelsForPxClosure(picked, width, height, item)) ?: run {
                lastError = tr(
                    "Could not render that photo to $width x $height for the printer.",
                    "No se pudo preparar esa foto a $width x $height para la impresora.",
                    "Impossible de préparer cette photo en $width x $height pour l’imprimante.",
                    "Não foi possível preparar essa foto em $width x $height para a impressora.",
                    "Das Foto konnte nicht für den Drucker auf $width x $height aufbereitet werden.",
                )
                return null
            }
        // The flag comes from the picked source, so it can differ from what the item asked for.
        return px to picked.isBranded
    }

    /** Print one queued item and return the verdict. Every outcome is recorded
     *  in [log]. */
    internal suspend fun runOne(item: Queued): UsbPrintConfirm.Verdict {
        // This start time is used as the record time for every outcome of this item.
        val startedAt = System.currentTimeMillis()
        val copies = item.copies.coerceAtLeast(1)
        // Fails without touching the printer when there is no open link or no session.
        if (link != UsbLinkState.OPEN || session == null) {
            return failed(item, tr(
                "The printer is not connected by USB.",
                "La impresora no está conectada por USB.",
                "L’imprimante n’est pas connectée par USB.",
                "A impressora não está conectada por USB.",
                "Der Drucker ist nicht per USB verbunden.",
            ), startedAt)
        }

        phase = tr(
            "Preparing the print",
            "Preparando la impresión",
            "Préparation de l’impression",
            "Preparando a impressão",
            "Abzug wird vorbereitet",
        )
        // A null result is failed with the reason pixelsFor left in lastError, or a generic
        // message.
        val pixels = pixelsFor(item)
            ?: return failed(item,
                lastError ?: tr(
                    "Could not prepare that photo.",
                    "No se pudo preparar esa foto.",
                    "Impossible de préparer cette photo.",
                    "Não foi possível preparar essa foto.",
                    "Das Foto konnte nicht aufbereitet werden.",
                ), startedAt,
            )
        val argb = pixels.first
        val branded = pixels.second

        val settings = DnpJobSettings(copies = copies)
        // Build the print planes off the main thread, before talking to the printer.
        val planes = withContext(Dispatchers.Default, UsbPrintBoxRunOnePlanesClosure(argb, settings))
        // The usb-<id> job id ties the log record to this queue item.
        val jobId = "usb-${item.id}"

        // Printers whose prints-left count can be trusted are judged with no
        // tolerance; any other printer is allowed a difference of one.
        val device = openDevice
        // False when no device is open, which selects a tolerance of 1.
        val trueCount = device != null &&
            DnpUsbIds.reportsTrueCount(device.vendorId, device.productId)

        // Check the printer's status before sending; anything but 0 stops the print.
        phase = tr(
            "Waiting for the printer",
            "Esperando a la impresora",
            "En attente de l’imprimante",
            "Aguardando a impressora",
            "Warten auf den Drucker",
        )
        // The status read runs on IO; a null result means the printer did not answer.
        val preSend = withContext(Dispatchers.IO, UsbPrintBoxRunOneBeforeClosure(this))
        // Both a non-zero code and no answer stop the print, with the code's words and advice when
        // there is one.
        if (preSend != 0) {
            val why =
                preSend?.let { code ->
                    DnpStatus.words(code) + (DnpStatus.advice(code)?.let { ". $it" } ?: "")
                } ?: tr(
                    "The printer did not answer.",
                    "La impresora no respondió.",
                    "L’imprimante n’a pas répondu.",
                    "A impressora não respondeu.",
                    "Der Drucker hat nicht geantwortet.",
                )
            return failed(item, tr(
                "$why Nothing was sent.",
                "$why No se envió nada.",
                "$why Rien n’a été envoyé.",
                "$why Nada foi enviado.",
                "$why Es wurde nichts gesendet.",
            ), startedAt)
        }

        // A fresh media read; only a non-null result replaces mediaCode.
        val mediaNow = withContext(Dispatchers.IO, UsbPrintBoxRunOneMediaNowClosure(this))
        mediaNow?.let { mediaCode = it }
        if (!DnpMedia.takes4x6(mediaNow)) {
            val media = mediaNow!!
            return failed(item, tr(
                "The printer holds ${DnpMedia.words(media)} paper, not 4x6. Nothing was sent.",
                "La impresora tiene papel ${DnpMedia.words(media)}, no 4x6. No se envió nada.",
                "L’imprimante contient du papier ${DnpMedia.words(media)}, pas du 4x6. Rien n’a été envoyé.",
                "A impressora está com papel ${DnpMedia.words(media)}, não 4x6. Nada foi enviado.",
                "Im Drucker liegt Papier ${DnpMedia.words(media)}, nicht 4x6. Es wurde nichts gesendet.",
            ), startedAt)
        }

        // An unreadable count skips this check; for example, 2 prints left with 3 copies needed
        // fails with nothing sent.
        val mqtyBefore = withContext(Dispatchers.IO, UsbPrintBoxRunOneMqtyBeforeClosure(this))
            ?.also { printsLeft = it }
        if (mqtyBefore != null && mqtyBefore < copies) {
            return failed(item,
                plural(
                    mqtyBefore,
                    one = tr(
                        "The printer has 1 print left and this needs $copies. Nothing was sent.",
                        "A la impresora le queda 1 impresión y esta necesita $copies. No se envió nada.",
                        "Il reste 1 impression à l’imprimante et il en faut $copies. Rien n’a été envoyé.",
                        "A impressora tem 1 impressão restante e esta precisa de $copies. Nada foi enviado.",
                        "Der Drucker hat noch 1 Abzug übrig, benötigt werden $copies. Es wurde nichts gesendet.",
                    ),
                    other = tr(
                        "The printer has $mqtyBefore prints left and this needs $copies. Nothing was sent.",
                        "A la impresora le quedan $mqtyBefore impresiones y esta necesita $copies. No se envió nada.",
                        "Il reste $mqtyBefore impressions à l’imprimante et il en faut $copies. Rien n’a été envoyé.",
                        "A impressora tem $mqtyBefore impressões restantes e esta precisa de $copies. Nada foi enviado.",
                        "Der Drucker hat noch $mqtyBefore Abzüge übrig, benötigt werden $copies. Es wurde nichts gesendet.",
                    ),
                ), startedAt)
        }

        phase = tr(
            "Sending to the printer",
            "Enviando a la impresora",
            "Envoi à l’imprimante",
            "Enviando para a impressora",
            "Senden an den Drucker",
        )
        // Passed to the send closure. When the send returns an error while this reads true, the
        // print may already be under way, so it is recorded as UNKNOWN rather than FAILED.
        val startSent = AtomicReference<Boolean?>(false)
        val sendError =
            withContext(Dispatchers.IO, UsbPrintBoxRunOneSendErrorClosure(this, settings, planes, startSent))
        if (sendError != null) {
            if (startSent.get() == true) {
                lastError = tr(
                    "Not confirmed: $sendError. Check the tray.",
                    "Sin confirmar: $sendError. Revise la bandeja.",
                    "Non confirmé : $sendError. Vérifiez le bac.",
                    "Não confirmado: $sendError. Confira a bandeja.",
                    "Nicht bestätigt: $sendError. Prüfen Sie die Ablage.",
                )
                record(
                    item,
                    PrintOutcome.UNKNOWN,
                    lastError!!,
                    jobId,
                    branded,
                    null,
                    startedAt,
                )
                return UsbPrintConfirm.Verdict.UNKNOWN
            }
            return failed(item,
                tr(
                    "Could not send the picture to the printer: $sendError. Nothing was printed.",
                    "No se pudo enviar la imagen a la impresora: $sendError. No se imprimió nada.",
                    "Impossible d’envoyer l’image à l’imprimante : $sendError. Rien n’a été imprimé.",
                    "Não foi possível enviar a imagem para a impressora: $sendError. Nada foi impresso.",
                    "Das Bild konnte nicht an den Drucker gesendet werden: $sendError. Es wurde nichts gedruckt.",
                ), startedAt)
        }

        phase = tr(
            "Printing",
            "Imprimiendo",
            "Impression en cours",
            "Imprimindo",
            "Druckt",
        )
        // For example, 2 copies allow 150,000 + 2 × 75,000 = 300,000 ms, which is five minutes.
        val deadline = System.currentTimeMillis() +
            UsbPrintBox.BASE_JOB_TIMEOUT_MILLIS +
            copies * UsbPrintBox.PER_COPY_TIMEOUT_MILLIS
        // These holders are filled by the watch closure on IO and read back here once it returns.
        val seenWorking = AtomicReference<Boolean?>(false)
        val firstWorkingAt = AtomicReference<Long?>(null)
        val finalStatus = AtomicReference<Int?>(null)
        val timedOut = AtomicReference<Boolean?>(false)
        val sentAt = System.currentTimeMillis()

        // Watch the printer until the job ends or the deadline passes.
        withContext(
            Dispatchers.IO,
            UsbPrintBoxRunOneWatchJobClosure(this, deadline, timedOut, finalStatus, seenWorking, firstWorkingAt, sentAt),
        )

        // The prints-left count after the job is read only when the final status is 0; otherwise
        // it stays null.
        val mqtyAfter = finalStatus.get()?.takeIf { it == 0 }
            ?.let { withContext(Dispatchers.IO, UsbPrintBoxRunOneMqtyAfterClosure(this)) }
            ?.also { printsLeft = it }
        // The tolerance is 0 for printers known to report a true count and 1 for others, so a
        // one-print difference is allowed there.
        val result = UsbPrintConfirm.decide(
            seenWorking = seenWorking.get() == true,
            finalStatus = finalStatus.get(),
            mqtyBefore = mqtyBefore,
            mqtyAfter = mqtyAfter,
            copies = copies,
            timedOut = timedOut.get() == true,
            tolerance = if (trueCount) 0 else 1,
        )

        val outcome = when (result.verdict) {
            UsbPrintConfirm.Verdict.PRINTED -> PrintOutcome.PRINTED
            UsbPrintConfirm.Verdict.FAILED -> PrintOutcome.FAILED
            UsbPrintConfirm.Verdict.UNKNOWN -> PrintOutcome.UNKNOWN
        }
        // A confirmed print clears lastError; any other verdict leaves its detail there.
        lastError = if (result.verdict == UsbPrintConfirm.Verdict.PRINTED) null else result.detail
        // With no detail from decide, the printed message shows the count before and after, with ?
        // for either count that was not read.
        record(
            item,
            outcome,
            result.detail ?: tr(
                "Printed. Prints left went from ${mqtyBefore ?: "?"} to ${mqtyAfter ?: "?"}.",
                "Impresa. Las impresiones restantes pasaron de ${mqtyBefore ?: "?"} a ${mqtyAfter ?: "?"}.",
                "Imprimée. Le nombre d’impressions restantes est passé de ${mqtyBefore ?: "?"} à ${mqtyAfter ?: "?"}.",
                "Impressa. As impressões restantes passaram de ${mqtyBefore ?: "?"} para ${mqtyAfter ?: "?"}.",
                "Gedruckt. Die verbleibenden Abzüge sind von ${mqtyBefore ?: "?"} auf ${mqtyAfter ?: "?"} gesunken.",
            ),
            jobId,
            branded,
            firstWorkingAt.get(),
            startedAt,
        )
        return result.verdict
    }

    /**
     * Pixels rendered ahead of time for one operation, tagged with the branding asked for and the
     * rotation; branded holds what the source actually was.
     */
    class Prepared(
        val opId: String,
        val brandedRequested: Boolean,
        val rotate: Boolean?,
        val argb: IntArray,
        val branded: Boolean,
    ) {
        /**
         * All three must match exactly, so a null rotate matches only a null rotate.
         */
        fun isFor(opId: String, brandedRequested: Boolean, rotate: Boolean?): Boolean =
            this.opId == opId && this.brandedRequested == brandedRequested && this.rotate == rotate
    }

    /**
     * One queued print, with copies, branding and prepared pixels fixed at enqueue; id is a random
     * UUID that becomes the usb-<id> job id.
     */
    data class Queued(
        val id: String,
        val request: PrintBox.Request,
        val copies: Int,
        val branded: Boolean,
        val rotate: Boolean?,
        val prepared: Prepared?,
    )

    companion object {
        internal const val INFO_REFRESH_MILLIS = 15_000L
        internal const val POLL_MILLIS = 1_000L
        internal const val RETRY_OPEN_MILLIS = 5_000L
        const val WAIT_IDLE_BEFORE_SEND_MILLIS = 60_000L
        const val NEVER_STARTED_GRACE_MILLIS = 12_000L
        /**
         * runOne's deadline is this base plus PER_COPY_TIMEOUT_MILLIS for each copy.
         */
        const val BASE_JOB_TIMEOUT_MILLIS = 150_000L
        const val PER_COPY_TIMEOUT_MILLIS = 75_000L
        /**
         * Both files live in the app's private files directory: the JSON print log and the
         * diagnostic text trace.
         */
        private const val LOG_FILE = "usb-print-log.json"
        private const val DIAG_FILE = "usb-print-diag.log"
    }
}
