/*
 * PrintBox holds one print box session as observable Compose state and drives it from a single
 * main-thread coroutine scope. Settings are read from SharedPreferences at construction and
 * written back whenever a setter runs. connect() hands network binding, polling and print-size
 * loading to ConnectSequence, and polling then feeds each job's PrintLifecycle. enqueue() adds
 * QueuedPrint entries to waiting, and drain() sends them one at a time through submit(), waiting
 * for each job to stop being busy before taking the next. Every submission and failure becomes a
 * PrintRecord in a log capped at 500 entries, rewritten to a JSON file on each change and reloaded
 * at construction.
 */
package com.soltelix.labscapture

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The print box: discovery, connection, the print queue and job status.
 *
 * Settings persist in the `smplabs` SharedPreferences file and the print log
 * in `print-log.json`.
 */
class PrintBox(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Main.immediate runs launched work on the main thread, so state changes here happen on one
     * thread outside withContext blocks. The Job is a plain Job, not a SupervisorJob, so an
     * uncaught exception in any child cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + Job())

    /** Whether printing is on at all. */
    var printingEnabled by mutableStateOf(prefs.getBoolean("printingEnabled", false))
        private set

    /**
     * getString can return null, so the elvis turns a missing or null value into the empty string
     * that the code treats as "no address".
     */
    var host by mutableStateOf(prefs.getString("printBoxHost", "") ?: "")
        private set

    /** Default lens for newly queued prints: branded when true. */
    var wantBranded by mutableStateOf(prefs.getBoolean("printBranded", true))
        private set

    /**
     * The stored value is used as read; chooseCopies and enqueue are where it is clamped to at
     * least 1.
     */
    var copies by mutableStateOf(prefs.getInt("printCopies", 1))
        private set

    /** Where this phone's prints go: a print station, this box, or a printer on USB. */
    var printMethod by mutableStateOf(PrintMethod.fromStored(prefs.getString("printMethod", null), printingEnabled))
        private set

    /** The phone's printing switch as the route reads it; see [PrintDestination.masterOn]. */
    val routeMasterOn: Boolean
        get() = PrintDestination.masterOn(printingEnabled, printMethodStored)

    /**
     * Whether a method was ever written to prefs, so routeMasterOn can tell an explicit choice
     * from the one fromStored derives from printingEnabled.
     */
    private var printMethodStored by mutableStateOf(prefs.contains("printMethod"))

    /**
     * Set true as soon as connect() passes its host checks, before the box has answered.
     * hasHeardFromBox and connectionError show whether it actually responds.
     */
    var isConnected by mutableStateOf(false)
        private set
    /** Why we can't currently reach the box. Null means the last contact
     *  succeeded. */
    var connectionError by mutableStateOf<String?>(null)
        private set

    /** Whether the box has answered polling this session. */
    var hasHeardFromBox by mutableStateOf(false)
        private set

    /** The first device the box reports, if any. A box can be found with
     *  nothing attached, so "connected" does not imply a device. */
    var device by mutableStateOf<WcmDevice?>(null)
        private set

    /**
     * Replaced by each successful loadPrintSizes and emptied by disconnect.
     */
    var printSizes by mutableStateOf<List<WcmPrintSize>>(emptyList())
        private set

    /**
     * The stored size id, where empty means none chosen. It may name a size the current box does
     * not offer, and selectedPrintSize is then null.
     */
    var selectedSize by mutableStateOf(prefs.getString("printSize", "") ?: "")
        private set

    // MARK: the readiness window

    private var connectedAtMillis: Long? = null

    /** Seconds since connect, updated by each poll. */
    var connectedElapsed by mutableStateOf(0.0)
        /**
         * Recomputed at the top of each pollOnce from connectedAtMillis. For example, a poll 12.5
         * s after connect gives 12.5, so isVerifying stays true until it reaches READINESS_WINDOW
         * (20).
         */
        private set

    /** A connection younger than the readiness window is still verifying. */
    val isVerifying: Boolean
        get() = isConnected && connectedAtMillis != null && connectedElapsed < READINESS_WINDOW

    // MARK: discovery

    var isSearching by mutableStateOf(false)
        private set
    /**
     * search() resets this and searchTotal to 0. The internal setter lets module code outside the
     * class write the progress it reports.
     */
    var searchDone by mutableStateOf(0)
        internal set
    var searchTotal by mutableStateOf(0)
        internal set
    /**
     * Null while a search runs. Afterwards it holds the outcome message, and callers may clear it.
     */
    var searchResult by mutableStateOf<String?>(null)

    // MARK: the job in flight

    /** The job in flight, updated from each poll. */
    var lifecycle by mutableStateOf<PrintLifecycle?>(null)
        private set
    var isSubmitting by mutableStateOf(false)
        private set
    /**
     * Cleared when a submission gets under way; set by fail() and by a refused submit.
     */
    var lastError by mutableStateOf<String?>(null)
    /** The op the active job belongs to, set at submission. */
    var activeOpId by mutableStateOf<String?>(null)
        private set

    /**
     * Oldest first, because appendLog adds at the end and trims from the front; lastPrint
     * therefore searches from the end.
     */
    val log: SnapshotStateList<PrintRecord> = mutableStateListOf()

    /** Copies the active job was submitted with, snapshotted at submission. */
    private var activeCopies: Int = 1

    // MARK: sending everything

    /** Prints waiting their turn, in submission order. */
    val waiting: SnapshotStateList<QueuedPrint> = mutableStateListOf()
    /** The one printing now, or null while the queue idles between jobs. */
    var currentPrint by mutableStateOf<QueuedPrint?>(null)
        private set
    /** Prints confirmed finished in the current run. */
    var queuePrinted by mutableStateOf(0)
        private set
    /** Prints that did not print in the current run. */
    var queueFailed by mutableStateOf(0)
        private set
    /** The summary shown once the queue finishes; null before it does and
     *  after it is dismissed. */
    var queueReport by mutableStateOf<String?>(null)

    /** Waiting prints and the one in flight; 0 exactly when the queue is idle. */
    val queueDepth: Int get() = waiting.size + (if (currentPrint != null) 1 else 0)

    /**
     * Built only from whether a print is in flight and how many are waiting.
     */
    val queueLabel: String? get() = PrintQueueLabel.describe(currentPrint != null, waiting.size)

    /** Set when the queue is dropped, so draining stops after the current print. */
    private var queueAbandoned = false

    /**
     * The photo's original bytes, by opId, so a queued photo can be rendered
     * when its turn comes rather than when it was tapped.
     */
    var loadOriginal: ((String) -> ByteArray?)? = null

    // MARK: backend and discovery state

    /** Server config for the branded lens: base URL and API key. */
    var serverConfig: (() -> Pair<String, String>)? = null
    /** opId -> server photoId, to fetch the branded copy from. */
    var serverPhotoId: (suspend (String) -> String?)? = null

    /**
     * At most one poll loop is kept; startPolling cancels the previous one before starting
     * another.
     */
    private var pollJob: Job? = null
    /**
     * Null once drain has finished. startDraining checks isActive, so a finished job left here
     * does not block a new drain.
     */
    private var drainJob: Job? = null

    /**
     * Null until bindNetwork obtains one. client() and discovery pass whatever is held here.
     */
    private var network: Network? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // MARK: monotonic records

    private var jobGeneration = 0
    /**
     * Ensures a job's terminal outcome is written to the log only once; submit resets it for each
     * job.
     */
    private var hasRecordedOutcome = false
    /**
     * The box's id for the job, set only after submitPrint returns. Until then pollOnce skips the
     * job-status request.
     */
    private var activeJobId: String? = null
    /**
     * The log id of the active job, the same externalId sent to the box.
     */
    private var activeRecordId: String? = null
    /**
     * Start point for the elapsed seconds in each lifecycle Sample.
     */
    private var submittedAtMillis: Long? = null

    /**
     * The getter builds a fresh File in the app's private files directory on every access.
     */
    private val logFile: File
        get() = File(context.filesDir, "print-log.json")

    /**
     * Init blocks run in textual order, so log (declared above) already exists when loadLog fills
     * it.
     */
    init {
        loadLog()
    }

    /**
     * True while a lifecycle exists and has not reached a terminal phase. submit refuses to send
     * and drain keeps waiting while this holds.
     */
    val isBusy: Boolean
        get() {
            val current = lifecycle
            return current != null && !current.isTerminal
        }

    val selectedPrintSize: WcmPrintSize?
        get() = printSizes.firstOrNull { it.id == selectedSize }

    /** Media counts are only believed from a reachable, communicating printer. */
    val isMediaTrustworthy: Boolean
        get() {
            // A current contact error means the last device report cannot be relied on.
            if (connectionError != null) return false
            val d = device ?: return false
            // Status 16 is the one activeAlerts maps to PRINTER_NOT_COMMUNICATING, so media counts
            // from such a device are not believed.
            return d.status != 16
        }

    val isReachable: Boolean
        get() = isConnected && connectionError == null

    /**
     * Null both when no device is known and when its counts are not trusted.
     */
    val sheetsLeft: Int?
        get() = if (isMediaTrustworthy) device?.mediaRemaining else null

    /**
     * Checks run in precedence order: a live job's own alerts win, then not connected gives none,
     * then contact error, missing device, and finally device status. For example, a connected box
     * with no error whose device reports status 6 yields COVER_OPEN.
     */
    val activeAlerts: Set<PrintLifecycle.Alert>
        get() {
            val current = lifecycle
            if (current != null && !current.isTerminal) return current.alerts
            if (!isConnected) return emptySet()
            if (connectionError != null) return setOf(PrintLifecycle.Alert.BOX_UNREACHABLE)
            val d = device ?: return setOf(PrintLifecycle.Alert.NO_PRINTER_ATTACHED)
            return when (d.status) {
                6 -> setOf(PrintLifecycle.Alert.COVER_OPEN)
                16 -> setOf(PrintLifecycle.Alert.PRINTER_NOT_COMMUNICATING)
                else -> emptySet()
            }
        }

    /**
     * Arguments are positional, so their order must match PrintBoxStatus.of.
     */
    val status: PrintBoxStatus
        get() = PrintBoxStatus.of(
            printingEnabled,
            host.trim().isNotEmpty(),
            isSearching,
            isConnected,
            connectedElapsed,
            READINESS_WINDOW,
            connectionError == null,
            connectionError,
            hasHeardFromBox,
            device != null,
            device?.name,
            device?.status,
            sheetsLeft,
        )

    /**
     * Uses the current copies and the selected size's prints per sheet, falling back to 1 per
     * sheet when no size is selected.
     */
    fun sheetsNeeded(photoCount: Int): Int =
        MediaMath.sheetsNeeded(photoCount, copies, selectedPrintSize?.printsPerSheet ?: 1)

    /**
     * Records with outcome UNKNOWN count here, so a just-submitted job that has not yet finished
     * is returned.
     */
    fun lastPrint(opId: String): PrintRecord? =
        log.lastOrNull { it.opId == opId && it.outcome != PrintOutcome.FAILED }

    /**
     * Persists first. Turning off goes through disconnect, which also drops the queue; turning on
     * tries beReady.
     */
    fun enablePrinting(value: Boolean) {
        printingEnabled = value
        prefs.edit().putBoolean("printingEnabled", value).apply()
        if (!value) {
            disconnect()
            return
        }
        beReady()
    }

    /** Connect to a known, allowed host; otherwise look for a box. */
    fun beReady() {
        // Prevents a second connect or search while one is already under way or established.
        if (!printingEnabled || isConnected || isSearching) return
        // A stored host is used directly only when HostPolicy allows it. Otherwise search runs and
        // may replace host with one it discovers.
        if (host.trim().isNotEmpty() && HostPolicy.isAllowed(host)) {
            connect()
        } else {
            scope.launch { search() }
        }
    }

    /**
     * Does not reconnect. Because client() reads host on every call, a connected session's next
     * poll already goes to the new address.
     */
    fun useHost(value: String) {
        host = value
        prefs.edit().putString("printBoxHost", value).apply()
        connectionError = null
    }

    fun preferBranded(value: Boolean) {
        wantBranded = value
        prefs.edit().putBoolean("printBranded", value).apply()
    }

    /**
     * Stored by enum name, and marks the method as explicitly chosen for routeMasterOn.
     */
    fun choosePrintMethod(method: PrintMethod) {
        printMethod = method
        printMethodStored = true
        prefs.edit().putString("printMethod", method.name).apply()
    }

    /**
     * Values below 1 are clamped, so 0 or a negative number is stored as 1.
     */
    fun chooseCopies(value: Int) {
        copies = max(1, value)
        prefs.edit().putInt("printCopies", copies).apply()
    }

    /**
     * Validates the host, marks the session connected and starts the readiness clock, then leaves
     * the rest to ConnectSequence on the scope.
     */
    fun connect() {
        if (host.trim().isEmpty()) {
            connectionError = "No print box address set."
            return
        }
        val verdict = HostPolicy.evaluate(host)
        if (verdict is HostPolicy.Verdict.Rejected) {
            connectionError = verdict.reason
            return
        }
        // State is set before the sequence runs, so beReady's guard already sees the session as
        // connected.
        isConnected = true
        connectionError = null
        hasHeardFromBox = false
        // Re-arms draining after a disconnect abandoned the queue.
        queueAbandoned = false
        connectedAtMillis = System.currentTimeMillis()
        connectedElapsed = 0.0
        scope.launch {
            // ConnectSequence gets this coroutine's scope plus closures for bindNetwork,
            // startPolling and loadPrintSizes; the order in which they run is its business.
            ConnectSequence.run(
                this,
                PrintBoxConnectBindNetworkClosure(this@PrintBox),
                PrintBoxConnectStartPollingClosure(this@PrintBox),
                PrintBoxConnectLoadPrintSizesClosure(this@PrintBox),
            )
        }
    }

    /**
     * Setting queueAbandoned makes a running drain stop waiting on its current job and skip the
     * rest. The lifecycle and drainJob are left for drain to wind down.
     */
    fun disconnect() {
        queueAbandoned = true
        waiting.clear()
        currentPrint = null
        pollJob?.cancel()
        pollJob = null
        isConnected = false
        hasHeardFromBox = false
        device = null
        printSizes = emptyList()
        connectedAtMillis = null
        connectedElapsed = 0.0
        connectionError = null
        // Runs last, after polling is stopped, so no further poll uses the released network.
        releaseNetwork()
    }

    /**
     * Runs on IO and does nothing when a network is already held. When requestPrintNetwork returns
     * null, network stays null.
     */
    internal suspend fun bindNetwork() {
        withContext(Dispatchers.IO) {
            if (network != null) return@withContext
            val bound = requestPrintNetwork(context) ?: return@withContext
            network = bound.first
            networkCallback = bound.second
        }
    }

    /**
     * Acts only when a callback was registered. Errors from unregistering are ignored, and both
     * fields are cleared in any case.
     */
    private fun releaseNetwork() {
        val cb = networkCallback ?: return
        val cm = context.getSystemService(ConnectivityManager::class.java)
        runCatching { cm?.unregisterNetworkCallback(cb) }
        networkCallback = null
        network = null
    }

    /**
     * A new client is made per call, built from the current host and network.
     */
    private fun client(): WcmClient = WcmClient(host, network)

    /**
     * A no-op while a search is running. Otherwise it resets progress, binds the network, asks
     * WcmDiscovery, then either reports failure or adopts the found host and connects.
     */
    suspend fun search() {
        if (isSearching) return
        isSearching = true
        searchDone = 0
        searchTotal = 0
        searchResult = null
        bindNetwork()
        // Progress may be reported from any thread, so each update is launched onto the main scope
        // rather than written directly.
        val found = WcmDiscovery.find(network, host) { done, total ->
            scope.launch(block = PrintBoxSearchProgressClosure(this, done, total))
        }
        // Cleared before the result is examined, so both outcomes end the search state.
        isSearching = false
        if (found == null) {
            searchResult = "No print box answered on this network. Check the box is powered on and that this phone is on the same WiFi, or type its address."
            return
        }
        // useHost persists the found host before connect() reads it. connect() runs whether or not
        // a device is attached to the box.
        useHost(found.host)
        searchResult = if (found.device != null) {
            "Found ${found.device.name} at ${found.host}."
        } else {
            "Found a print box at ${found.host}, but no printer is attached to it."
        }
        connect()
    }

    /**
     * A public entry point that reloads the box's print sizes.
     */
    suspend fun refreshCapabilities() {
        loadPrintSizes()
    }

    /**
     * On failure, records the error in connectionError and keeps the previous sizes. On success,
     * replaces the list and lets PrintSizeDefault keep or replace the current choice, with empty
     * passed as null.
     */
    internal suspend fun loadPrintSizes() {
        val sizes = try {
            client().printSizes()
        } catch (e: Exception) {
            connectionError = e.message ?: "The print box did not report its print sizes."
            return
        }
        printSizes = sizes
        val chosen = PrintSizeDefault.choose(sizes, selectedSize.ifEmpty { null })
        // The preference is written only when PrintSizeDefault returns a choice.
        if (chosen != null) {
            selectedSize = chosen
            prefs.edit().putString("printSize", chosen).apply()
        }
    }

    /**
     * Not checked against printSizes; an id the box lacks simply leaves selectedPrintSize null.
     */
    fun chooseSize(id: String) {
        selectedSize = id
        prefs.edit().putString("printSize", id).apply()
    }

    /** Picks the bytes to print: the branded copy when asked for and available,
     *  otherwise the original on the phone. */
    suspend fun resolveSource(opId: String, branded: Boolean = wantBranded): SourceOutcome {
        // With no local copy the outcome is a Problem; otherwise it prints the original with the
        // reason. For example, no local copy plus "the branded copy could not be fetched." gives
        // "This photo's file is no longer on the phone, and the branded copy could not be
        // fetched."
        fun fallback(local: ByteArray?, reason: String): SourceOutcome {
            if (local == null) {
                return SourceOutcome.Problem(
                    "This photo's file is no longer on the phone, and " +
                        reason.replaceFirstChar { it.lowercase(Locale.ROOT) }
                )
            }
            return SourceOutcome.Ready(Source.Original(local, reason))
        }

        // Loaded up front, even on the branded path, so every fallback can use it.
        val local = loadOriginal?.invoke(opId)
        if (!branded) {
            if (local == null) return SourceOutcome.Problem("This photo's file is no longer on the phone.")
            return SourceOutcome.Ready(Source.Original(local, null))
        }
        // Each step's absence falls back in turn: the server photo id first, then the server
        // config, then the fetch itself.
        val photoId = serverPhotoId?.invoke(opId)
            ?: return fallback(
                local,
                "this photo has not reached the SMP server yet, so there is no branded copy of it to print.",
            )
        val config = serverConfig?.invoke()
            ?: return fallback(
                local,
                "this phone has no Northwind server configured, so there is no branded copy to fetch.",
            )
        // The return inside getOrElse leaves resolveSource itself, because getOrElse is inline, so
        // any fetch exception becomes a fallback carrying its message.
        val fetched = runCatching { fetchBranded(config.first, config.second, photoId) }
            .getOrElse { e ->
                return fallback(local, "the branded copy could not be fetched: ${e.message ?: "unknown error"}")
            }
        if (fetched == null) return fallback(local, "the branded copy could not be fetched.")
        if (fetched.isBranded) return SourceOutcome.Ready(Source.Branded(fetched.bytes))
        // Here the server sent bytes that are not branded. Those server bytes are printed, not the
        // local copy, with the server's note or a default reason.
        val why = fetched.note?.let { "the server says: $it." }
            ?: "this event has no overlay that fits this photo's shape."
        return SourceOutcome.Ready(
            Source.Original(fetched.bytes, "Printing without branding, because $why")
        )
    }

    /**
     * Runs the fetch closure on IO; a null result means nothing usable came back.
     */
    internal suspend fun fetchBranded(server: String, apiKey: String, photoId: String): Fetched? =
        withContext(Dispatchers.IO, PrintBoxFetchBrandedVariantClosure(server, photoId, apiKey))

    /**
     * Returns true only when the box accepted the job. Every false path leaves a FAILED log
     * record, through fail() or through updateLog on a refused submit.
     */
    private suspend fun submit(item: QueuedPrint): Boolean {
        if (isSubmitting || isBusy) {
            fail(item, "The printer was still busy with the previous print, so this one was not sent.")
            return false
        }
        val request = item.request
        if (!isConnected) {
            fail(item, "Not connected to a print box.")
            return false
        }
        // A queued size must still be offered by the box. Items queued with no size use whatever
        // is selected now.
        val size = if (item.sizeId != null) {
            printSizes.firstOrNull { it.id == item.sizeId } ?: run {
                fail(item, "The print box no longer offers ${item.sizeId}, so this print was not sent.")
                return false
            }
        } else {
            selectedPrintSize ?: run {
                fail(item, "The print box has not reported any print sizes yet. Give it a moment, or reconnect.")
                return false
            }
        }
        isSubmitting = true
        try {
            // A pre-rendered image is reused only when it matches this op, size, lens and
            // rotation; otherwise the source is resolved and rendered again.
            val ready = item.prepared?.takeIf {
                it.isFor(request.opId, size.id, item.branded, item.rotate)
            }
            val branded: Boolean
            val jpeg: ByteArray?
            if (ready != null) {
                branded = ready.branded
                jpeg = ready.jpeg
            } else {
                when (val outcome = resolveSource(request.opId, item.branded)) {
                    is SourceOutcome.Ready -> {
                        val resolved = outcome.source
                        branded = resolved.isBranded
                        // Rendering runs on the Default dispatcher, off the main thread.
                        jpeg = withContext(Dispatchers.Default, PrintBoxSubmitRenderJpegClosure(resolved, size, item))
                    }
                    is SourceOutcome.Problem -> {
                        fail(item, outcome.why)
                        return false
                    }
                }
            }
            if (jpeg == null) {
                fail(item, "Could not render that photo to ${size.imageWidth} x ${size.imageHeight} for the printer.")
                return false
            }
            // Only a printer reporting status 1 or 17 gives a sheet count to
            // confirm the print against.
            val readyDevice = device?.takeIf { it.status == 1 || it.status == 17 }
            // Without a sheet count there is no baseline, so the job is refused before anything is
            // sent.
            if (readyDevice == null) {
                fail(
                    item,
                    "Cannot tell how many sheets are left, so a print cannot be confirmed. Wait for the printer to report Ready, then try again.",
                )
                return false
            }
            // The sheet count before printing; the lifecycle compares later counts against it.
            val baseline = readyDevice.mediaRemaining
            lastError = null
            submittedAtMillis = System.currentTimeMillis()
            activeOpId = request.opId
            activeCopies = max(1, item.copies)
            hasRecordedOutcome = false
            // Bumping the generation makes any poll already in flight discard its result.
            jobGeneration++
            val externalId = "smplabs-${UUID.randomUUID()}"
            // The same random id names the log record and is sent to the box, tying the two
            // together.
            activeRecordId = externalId
            // Appended before sending, so updateLog finds the record whichever way the send ends.
            appendLog(
                PrintRecord(
                    externalId, request.opId, request.name, System.currentTimeMillis(), size.id,
                    activeCopies, null, PrintOutcome.UNKNOWN, "Submitted.", branded,
                )
            )
            // The box reports sheets, not prints, and a sheet holds
            // printsPerSheet prints.
            val expectedSheets = ceil(activeCopies.toDouble() / max(1, size.printsPerSheet)).toInt()
            // Expects whole sheets: 3 copies at 2 prints per sheet gives ceil(1.5) = 2, and 1 copy
            // at 4 per sheet still gives 1.
            val fresh = PrintLifecycle(expectedSheets, baseline)
            lifecycle = fresh
            return try {
                val guid = client().submitPrint(jpeg, size.id, activeCopies, externalId = externalId)
                // From here on, polls can ask the box about this job.
                activeJobId = guid
                updateLog(externalId) { it.copy(jobId = guid) }
                true
            } catch (e: Exception) {
                val why = e.message ?: "The print box refused the job."
                // failSubmit changes the lifecycle in place, so it is reassigned through null, as
                // bumpLifecycle does, for observers to notice.
                fresh.failSubmit(why)
                lifecycle = null
                lifecycle = fresh
                lastError = why
                updateLog(externalId) { it.copy(outcome = PrintOutcome.FAILED, detail = why) }
                false
            }
        } finally {
            isSubmitting = false
        }
    }

    /**
     * Logs a FAILED record with a fresh id, using an empty size when none was snapshotted. It does
     * not touch the lifecycle.
     */
    private fun fail(item: QueuedPrint, why: String) {
        lastError = why
        appendLog(
            PrintRecord(
                "smplabs-${UUID.randomUUID()}", item.request.opId, item.request.name,
                System.currentTimeMillis(), item.sizeId ?: "", item.copies, null,
                PrintOutcome.FAILED, why, item.branded,
            )
        )
    }

    /**
     * Refused while a job is still live. The log, jobGeneration and hasRecordedOutcome are left
     * alone.
     */
    fun clearJob(): Boolean {
        if (isBusy) return false
        lifecycle = null
        activeJobId = null
        activeRecordId = null
        submittedAtMillis = null
        activeOpId = null
        return true
    }

    /**
     * Any error from the box is ignored.
     */
    suspend fun clearBoxQueue() {
        runCatching { client().clearQueue() }
    }

    /**
     * Returns how many prints were queued, 0 when the list is empty or printing is off. Size,
     * copies and lens are snapshotted now, so later setting changes do not alter these items.
     */
    fun enqueue(requests: List<Request>, prepared: PreparedPrint? = null, rotate: Boolean? = null): Int {
        if (requests.isEmpty() || !printingEnabled) return 0
        // Counters reset only when no run is under way, so prints added to a running queue count
        // toward the same report.
        if (drainJob?.isActive != true && currentPrint == null) {
            queuePrinted = 0
            queueFailed = 0
        }
        // Re-arms a queue that a disconnect had abandoned.
        queueAbandoned = false
        queueReport = null
        val sizeNow = selectedPrintSize?.id
        val copiesNow = max(1, copies)
        val brandedNow = wantBranded
        for (request in requests) {
            waiting.add(
                QueuedPrint(
                    UUID.randomUUID().toString(), request, copiesNow, sizeNow, brandedNow, rotate,
                    prepared?.takeIf { it.opId == request.opId },
                )
            )
        }
        startDraining()
        return requests.size
    }

    /**
     * Only the waiting items go; the print in flight carries on, and drain then ends and reports.
     */
    fun cancelQueue() {
        waiting.clear()
    }

    fun dismissQueueReport() {
        queueReport = null
    }

    /**
     * Idempotent while a drain is active, so repeated enqueues share one drain.
     */
    private fun startDraining() {
        if (drainJob?.isActive == true) return
        drainJob = scope.launch { drain() }
    }

    /** Sends waiting prints one at a time, waiting for each to finish. */
    private suspend fun drain() {
        try {
            while (!queueAbandoned && waiting.isNotEmpty()) {
                // Takes items from the front, so prints go out in submission order.
                val next = waiting.removeAt(0)
                currentPrint = next
                // The previous job has normally left isBusy by this point, so its lifecycle is
                // cleared before submit checks isBusy.
                clearJob()
                val accepted = submit(next)
                if (accepted) {
                    // Re-checks every 500 ms until polling makes the job terminal or the queue is
                    // abandoned.
                    while (isBusy && !queueAbandoned) {
                        delay(500)
                    }
                    // Only a Completed phase counts as printed. Any other end, including
                    // abandonment while busy, counts as failed.
                    if (lifecycle?.phase is PrintLifecycle.Phase.Completed) {
                        queuePrinted += 1
                    } else {
                        queueFailed += 1
                    }
                } else {
                    queueFailed += 1
                }
                currentPrint = null
            }
        } finally {
            // Runs on normal exit and on cancellation alike.
            currentPrint = null
            drainJob = null
            // An enqueue after the loop's last check but before drainJob was cleared found a drain
            // still active, so draining restarts here to pick those items up.
            if (waiting.isNotEmpty() && !queueAbandoned) {
                startDraining()
            } else {
                queueReport = PrintQueueLabel.summary(queuePrinted, queueFailed)
                queueAbandoned = false
            }
        }
    }

    /**
     * Polls about once per second plus request time until cancelled, by disconnect or by the next
     * startPolling.
     */
    internal fun startPolling() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                pollOnce()
                delay(1000)
            }
        }
    }

    private suspend fun pollOnce() {
        // Stays 0 when no connection start is recorded.
        connectedElapsed = connectedAtMillis?.let { (System.currentTimeMillis() - it) / 1000.0 } ?: 0.0
        val c = client()
        var reachable = true
        var current: WcmDevice? = null
        try {
            // Only the first device the box lists is used.
            current = c.devices().firstOrNull()
            connectionError = null
            hasHeardFromBox = true
        } catch (e: Exception) {
            reachable = false
            connectionError = e.message ?: "Could not reach the print box."
        }
        // Only a successful reply replaces the device; a failed poll keeps the last known one.
        if (reachable) device = current

        // A job submitted while this poll was in flight must not be fed its
        // predecessor's status.
        val generation = jobGeneration
        var jobStatus: Int? = null
        val active = lifecycle
        // Job status is requested only when the box answered, a live job exists and its box id is
        // known. A failed status request gives null.
        if (reachable && active != null && !active.isTerminal) {
            val jobId = activeJobId
            if (jobId != null) {
                jobStatus = runCatching { c.jobStatus(jobId) }.getOrNull()
            }
        }
        // A submission during this poll bumped the generation, so these results belong to the
        // previous job and are dropped.
        if (generation != jobGeneration) return
        val job = lifecycle ?: return
        // A terminal job still receives samples, but without job status.
        if (job.isTerminal) {
            job.ingest(sample(reachable, current, null))
            bumpLifecycle(job)
            return
        }
        job.ingest(sample(reachable, current, jobStatus))
        bumpLifecycle(job)
        val recordId = activeRecordId ?: return
        // Writes the outcome once, on the first poll that finds the job terminal.
        if (job.isTerminal && !hasRecordedOutcome) {
            hasRecordedOutcome = true
            val phase = job.phase
            // Completed becomes PRINTED, Failed or Stalled becomes FAILED, and any other terminal
            // phase stays UNKNOWN, with the phase label as the detail.
            updateLog(recordId) {
                it.copy(
                    outcome = when (phase) {
                        is PrintLifecycle.Phase.Completed -> PrintOutcome.PRINTED
                        is PrintLifecycle.Phase.Failed, is PrintLifecycle.Phase.Stalled -> PrintOutcome.FAILED
                        else -> PrintOutcome.UNKNOWN
                    },
                    detail = phase.label,
                )
            }
        }
    }

    /** Reassigns the same lifecycle so observers see its in-place changes. */
    private fun bumpLifecycle(job: PrintLifecycle) {
        lifecycle = null
        lifecycle = job
    }

    /**
     * Elapsed seconds are counted from submission, 0 when nothing has been submitted.
     */
    private fun sample(reachable: Boolean, d: WcmDevice?, jobStatus: Int?): PrintLifecycle.Sample {
        val elapsed = submittedAtMillis?.let { (System.currentTimeMillis() - it) / 1000.0 } ?: 0.0
        return PrintLifecycle.Sample(elapsed, reachable, d?.status, d?.mediaRemaining, jobStatus)
    }

    /**
     * Drops from the front while over 500, so a 501st record evicts the oldest, then rewrites the
     * file.
     */
    private fun appendLog(record: PrintRecord) {
        log.add(record)
        while (log.size > 500) {
            log.removeAt(0)
        }
        persistLog()
    }

    /**
     * Does nothing when the id is gone, for example after it was trimmed out of the log.
     */
    private fun updateLog(id: String, change: (PrintRecord) -> PrintRecord) {
        val i = log.indexOfFirst { it.id == id }
        if (i < 0) return
        log[i] = change(log[i])
        persistLog()
    }

    /**
     * Rewrites the whole file on each change; any write error is ignored.
     */
    private fun persistLog() {
        runCatching {
            val array = JSONArray()
            for (record in log) {
                array.put(record.toJson())
            }
            logFile.writeText(array.toString())
        }
    }

    /**
     * Skips entries that are not objects or that PrintRecord.from rejects. If reading fails
     * partway, the records added before the failure remain.
     */
    private fun loadLog() {
        runCatching {
            if (!logFile.exists()) return
            val array = JSONArray(logFile.readText())
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val record = PrintRecord.from(obj) ?: continue
                log.add(record)
            }
        }
    }

    companion object {
        private const val PREFS = "smplabs"
        /**
         * Seconds, compared with connectedElapsed by isVerifying and passed to PrintBoxStatus.
         */
        const val READINESS_WINDOW = 20.0
    }

    /**
     * note carries the server's reason when the bytes came back unbranded.
     */
    internal class Fetched(val bytes: ByteArray, val isBranded: Boolean, val note: String?)

    /**
     * One print's request as snapshotted by enqueue, with the prepared render kept only when it is
     * for the same op.
     */
    data class QueuedPrint(
        val id: String,
        val request: Request,
        val copies: Int,
        val sizeId: String?,
        val branded: Boolean,
        val rotate: Boolean?,
        val prepared: PreparedPrint?,
    )

    data class Request(val opId: String, val name: String?)

    /**
     * data and note give both variants one shape, with note null for Branded.
     */
    sealed class Source {
        val data: ByteArray
            get() = when (this) {
                is Branded -> bytes
                is Original -> bytes
            }

        val isBranded: Boolean
            get() = this is Branded

        val note: String?
            get() = when (this) {
                is Branded -> null
                is Original -> reason
            }

        data class Branded(val bytes: ByteArray) : Source()

        data class Original(val bytes: ByteArray, val reason: String?) : Source()
    }

    /**
     * Problem carries a message ready to show; Ready carries the bytes to render.
     */
    sealed class SourceOutcome {
        data class Problem(val why: String) : SourceOutcome()

        data class Ready(val source: Source) : SourceOutcome()
    }
}
