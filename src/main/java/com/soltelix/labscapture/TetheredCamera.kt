package com.soltelix.labscapture

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.soltelix.labscapture.redesign.CableSighting
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred

/**
 * Capture sources whose capturing pane is headless (a status line) rather than an
 * interactive viewfinder.
 */
val HEADLESS_SOURCES = setOf(CaptureSource.TETHERED, CaptureSource.WIFI_CARD)

/**
 * The USB tether: watches the phone's USB port for a camera (an interface of the still image
 * class), opens a PTP session with it and hands every JPEG it takes to [onPhoto].
 *
 * Three ways in, picked from the camera's DeviceInfo: a Canon EOS is polled with its vendor
 * GetEvent, a Sony in PC Remote mode is drained by [SonyIngest], any other body is watched
 * through its card listing by [NonCanonIntake]. On connecting, what the card holds and this
 * phone has not imported is either recovered at once ([CardRecovery]) or offered ([MissedOffer]).
 *
 * All camera I/O runs on one worker thread, one task at a time: the import's polls, the imports
 * the user asks for and the camera experiments ([submitExperiment]) take turns on it. What the
 * screens read is Compose state, set on the main thread.
 */
class TetheredCamera(private val context: Context) {

    // The label is the line shown for the state; for Failed it is the reason itself.
    sealed class State(val label: String) {
        data object Idle : State("Not connected")
        data object Searching : State("Looking for a camera")
        /** A camera is on the port: waiting for permission to open it, or for it to answer. */
        data object Waiting : State("Waiting for the camera")
        data class Connected(val name: String) : State("Connected: $name")
        data class Failed(val why: String) : State(why)
    }

    /** One device seen on the USB port. */
    data class Sighting(val line: String, val isCamera: Boolean)

    /** What the camera reports about itself; null where it says nothing. */
    data class Health(
        val batteryPercent: Int? = null,
        val shotsRemaining: Int? = null,
        val freeBytes: Long? = null,
        val freeCardFraction: Double? = null,
    ) {
        /**
         * freeCardFraction is not checked, because readHealth sets it only together with
         * freeBytes.
         */
        val isEmpty: Boolean
            get() = batteryPercent == null && shotsRemaining == null && freeBytes == null
    }

    /** Photos on the card this phone has not imported, offered for import. */
    data class MissedShots(val count: Int) {
        val summary: String get() = ImportFromCardWords.subtitle(count)
    }

    /** Photos taken while the camera was disconnected, being brought in after it came back. */
    data class Recovered(val count: Int, val done: Int = 0, val gaveUp: Boolean = false) {
        /**
         * Example: count 5 with done 5 is finished; a recovery that gave up is finished at any
         * count.
         */
        val isFinished: Boolean get() = gaveUp || done >= count
    }

    var source by mutableStateOf(CaptureSource.PHONE)
    var state by mutableStateOf<State>(State.Idle)
        private set
    val connectedCameraName: String? get() = (state as? State.Connected)?.name
    var connectionSerial by mutableIntStateOf(0)
        private set
    var cameraIdentity by mutableStateOf<CameraIdentity?>(null)
        private set
    var stableCameraKey by mutableStateOf<String?>(null)
        private set
    /** Raised with every connection, so facts read under an earlier one are not shown as current. */
    var identityEpoch by mutableIntStateOf(0)
        private set
    /** [identityEpoch] as the worker sees it, ahead of the main thread. */
    @Volatile
    var identityEpochNow = 0
        private set
    var importedCount by mutableIntStateOf(0)
        private set
    /** The camera counts shots that are never announced to us. */
    var notReceiving by mutableStateOf(false)
        private set
    var rawSkippedCount by mutableIntStateOf(0)
        private set
    var suspiciouslySmallCount by mutableIntStateOf(0)
        private set
    var lastFrameBytes by mutableStateOf<Long?>(null)
        private set
    var framesInFlight by mutableIntStateOf(0)
        private set
    var importProgressText by mutableStateOf<String?>(null)
        private set
    var lastImportSummary by mutableStateOf<String?>(null)
        private set
    var rawOnlyNotice by mutableStateOf<RawOnlyWatch.Notice?>(null)
        private set
    var sonyReading by mutableStateOf<SonyReading?>(null)
        private set
    var sightings by mutableStateOf<List<Sighting>>(emptyList())
        private set
    var lastLookedAt by mutableStateOf<Long?>(null)
        private set
    var health by mutableStateOf(Health())
        private set
    var missedShots by mutableStateOf<MissedShots?>(null)
        private set
    var recovered by mutableStateOf<Recovered?>(null)
        private set

    private val clockMemory = CameraClockMemory()
    val clockOffsetSeconds: Double? get() = clockMemory.clockErrorSeconds
    val storedTimeCorrectionSeconds: Double? get() = clockMemory.storedCorrectionSeconds

    private val prefs = context.getSharedPreferences("smplabs.tether", Context.MODE_PRIVATE)
    // A stored 0 means there has been no import yet.
    private var lastImportAt by mutableStateOf(prefs.getLong(LAST_IMPORT_KEY, 0L).takeIf { it > 0 })

    /** The "since the last import" entry, once there has been one. */
    val resumeOptionLabel: String?
        get() = lastImportAt?.let {
            "${Ptp.ImportWindow.SinceLastImport.label} (${SimpleDateFormat("HH:mm", Locale.US).format(Date(it))})"
        }

    /** The event photos go to; recovery and the missed-shot offers belong to it. */
    @Volatile
    var currentEventId: String? = null

    /** Called on the main thread with each photo's bytes and file name. */
    @Volatile
    var onPhoto: ((ByteArray, String) -> Unit)? = null

    val nikonExperiments = NikonExperimentRunner()

    private val usb get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val main = Handler(Looper.getMainLooper())
    // One daemon thread gives the one-task-at-a-time rule for camera I/O, and it does not keep the
    // process alive.
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "tether").apply { isDaemon = true } }
    private val retry = ConnectRetry()
    private val budget = FrameBudget(FrameBudget.DEFAULT_MAX)
    private val imported = ImportedFrames(prefs.getStringSet(IMPORTED_KEY, null) ?: emptySet())
    private val missed = MissedOffer { currentEventId ?: "" }
    private val rawWatch = RawOnlyWatch()
    private var receiver: BroadcastReceiver? = null

    @Volatile
    private var running = false
    /** Set by an experiment that holds the session: the import leaves the camera alone. */
    @Volatile
    private var hold = false

    // The worker's own state: touched on the worker thread only.
    private class Link(
        val device: UsbDevice,
        val conn: UsbDeviceConnection,
        val iface: UsbInterface,
        val session: PtpSession,
        val interrupt: UsbEndpoint?,
        val info: NikonExperiments.DeviceInfo?,
        val key: String,
    )

    @Volatile
    private var link: Link? = null
    private var sony: SonyIngest? = null
    private var intake: NonCanonIntake? = null
    // The same set is handed to NonCanonIntake, so handles it records count here too.
    private val seen = HashSet<Long>()
    /** The files that came too small, each counted once however often it is retried (worker). */
    private val tooSmall = HashSet<String>()
    private val infoCache = ObjectInfoCache()
    @Volatile
    private var card: CardRecovery.CardIdentity? = null
    /** Frames imported from this card for this event, kept up on the main thread. */
    @Volatile
    private var watermark: CardRecovery.Watermark? = null
    @Volatile
    private var askedFor: String? = null
    private var lastShots: Int? = null
    // When a shot first went unannounced; null while every shot has been announced.
    private var shotUnannouncedAt: Long? = null
    private var nextListingAt = 0L
    private var nextHealthAt = 0L

    // ---- The port --------------------------------------------------------------------------

    /** Follows devices coming and going on the port, and the answer to a permission request. */
    fun watchBus() {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                refreshSightings()
                // A fresh attach restarts the backoff, so a replugged camera is tried at once
                // rather than after the last delay.
                if (intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) retry.reset()
                // Port changes go through the worker, so they never race the import loop over
                // link.
                worker.execute {
                    // The linked device is no longer on the port, so it was unplugged: let go
                    // without CloseSession, then look for a camera again.
                    if (link?.let { l -> usb.deviceList.values.none { it.deviceName == l.device.deviceName } } == true) {
                        disconnect(closeSession = false)
                    }
                    connect()
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(PERMISSION_ACTION)
        }
        // If registering fails, receiver stays null and a later watchBus tries again.
        runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                // API 33 and later require an export flag. The attach and permission broadcasts
                // come from the system, so the receiver is exported.
                context.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(r, filter)
            }
            receiver = r
        }
        refreshSightings()
    }

    fun unwatchBus() {
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
    }

    /** Reads the port again and, while nothing is connected, tries to connect at once. */
    fun lookAgain() {
        refreshSightings()
        // Clearing this lets connect ask for permission again for a device it already asked about.
        askedFor = null
        retry.reset()
        if (running) worker.execute { connect() }
    }

    private fun refreshSightings() {
        val devices = runCatching { UsbReport.read(usb) }.getOrDefault(emptyList())
        sightings = devices.mapIndexed { i, d ->
            Sighting(UsbReport.deviceLines(i + 1, devices.size, d).first(), d.interfaces.any(UsbReport::isTetherInterface))
        }
        lastLookedAt = System.currentTimeMillis()
    }

    // ---- Connecting ------------------------------------------------------------------------

    fun start() {
        if (running) return
        running = true
        retry.reset()
        state = State.Searching
        worker.execute { connect() }
    }

    fun stop() {
        running = false
        retry.reset()
        // Disconnecting waits behind any task on the worker, while the screen shows Idle at once.
        worker.execute { disconnect(closeSession = true) }
        state = State.Idle
    }

    private fun onMain(block: () -> Unit) {
        main.post(block)
    }

    private fun stillImage(i: UsbInterface) =
        CableSighting.isStillImage(i.interfaceClass, i.interfaceSubclass, i.interfaceProtocol)

    /** Worker: finds the camera on the port and opens it, or says what it waits for. */
    private fun connect(openSession: Boolean = true) {
        // Returns early when stopped or already linked, so broadcasts, retries and lookAgain can
        // all call it freely.
        if (!running || link != null) return
        val device = usb.deviceList.values.firstOrNull { d -> (0 until d.interfaceCount).any { stillImage(d.getInterface(it)) } }
        if (device == null) {
            // Set only while running, so a late post does not overwrite the Idle set by stop().
            onMain { if (running) state = State.Searching }
            return
        }
        if (!usb.hasPermission(device)) {
            onMain { if (running) state = State.Waiting }
            // Asked once per device; the answer comes back through the receiver.
            if (askedFor != device.deviceName) {
                askedFor = device.deviceName
                // From S on, a PendingIntent must declare its mutability; it is mutable so the
                // system can add the device and the grant to it.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // The package makes the reply broadcast explicit to this app.
                val intent = Intent(PERMISSION_ACTION).setPackage(context.packageName)
                runCatching { usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags)) }
            }
            return
        }
        try {
            open(device, openSession)
        } catch (e: Exception) {
            Tlog.w("tether: connecting failed: ${e.message}")
            // The session is not closed, because the failure may mean the camera is gone or not
            // answering.
            disconnect(closeSession = false)
            retryLater()
        }
    }

    private fun retryLater() {
        val delay = retry.nextDelayMillis()
        // Null means the retry budget is spent: the state becomes Failed and nothing more is
        // scheduled.
        if (delay == null) {
            onMain { if (running) state = State.Failed(ConnectRetry.GIVE_UP_LINE) }
            return
        }
        onMain { if (running) state = State.Waiting }
        // Any reset between scheduling and firing (an attach, lookAgain, start or stop) turns this
        // retry into a no-op.
        val tag = retry.generation()
        worker.schedule({ if (retry.isCurrent(tag)) connect() }, delay, TimeUnit.MILLISECONDS)
    }

    private fun open(device: UsbDevice, openSession: Boolean) {
        val iface = (0 until device.interfaceCount).map(device::getInterface).first(::stillImage)
        val endpoints = (0 until iface.endpointCount).map(iface::getEndpoint)
        fun endpoint(type: Int, direction: Int) = endpoints.firstOrNull { it.type == type && it.direction == direction }
        val bulkIn = endpoint(UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_IN)
        val bulkOut = endpoint(UsbConstants.USB_ENDPOINT_XFER_BULK, UsbConstants.USB_DIR_OUT)
        if (bulkIn == null || bulkOut == null) throw PtpException("the camera has no bulk endpoints")
        val conn = usb.openDevice(device) ?: throw PtpException("Android would not open the camera")
        // Forced claim detaches a kernel driver; a refusal here means another claim holds the
        // interface.
        if (!conn.claimInterface(iface, true)) {
            conn.close()
            throw PtpException("another app is holding the camera")
        }
        val session = PtpSession(UsbBulkPipe(conn, bulkIn, bulkOut)).apply { onLog = { Tlog.d("tether: $it") } }
        // link is not set yet, so disconnect would not find this connection; it is closed here
        // before rethrowing.
        val infoBytes = try {
            session.transact(Ptp.OP_GET_DEVICE_INFO, label = "GetDeviceInfo").data
        } catch (e: PtpException) {
            conn.close()
            throw e
        }
        val info = CameraIdentities.parse(infoBytes)
        val canonEos = info != null && info.manufacturer.contains("Canon", ignoreCase = true) &&
            Ptp.OP_CANON_GET_EVENT in info.operations
        val identity = CameraIdentity(device.productName, device.manufacturerName, device.vendorId, device.productId)
            .let { if (info != null) it.withDeviceInfo(info) else it }
        // Make, model and serial with blanks dropped; with none, vendor and product in hex, e.g.
        // 0x1234 and 0x5 give "1234:0005".
        val key = listOfNotNull(identity.make, identity.model, info?.serialNumber?.ifBlank { null }).joinToString(" ")
            .ifEmpty { "%04x:%04x".format(device.vendorId, device.productId) }
        val l = Link(device, conn, iface, session, endpoint(UsbConstants.USB_ENDPOINT_XFER_INT, UsbConstants.USB_DIR_IN), info, key)
        // Set before OpenSession, so if OpenSession throws, the disconnect in connect releases
        // this connection.
        link = l
        PtpRecorder.begin(context, info?.model ?: device.productName ?: "camera", BuildChannel.isTesterBuild() && RecordingUpload.recordsOnItsOwn(device.vendorId))
        if (openSession) {
            // Session id 1.
            val opened = session.transact(Ptp.OP_OPEN_SESSION, listOf(1L), "OpenSession")
            // 0x201E: a session is already open, which serves as well.
            if (!opened.ok && opened.responseCode != 0x201E) {
                throw PtpException("OpenSession: ${Ptp.describeResponse(opened.responseCode)}")
            }
        }

        val name = CameraIdentities.displayName(
            device.productName ?: device.manufacturerName ?: "Camera", device.productName, device.manufacturerName, info,
        )
        // Raised on the worker first, so worker-side work can tell the new connection from the old
        // before the main thread hears of it.
        val epoch = ++identityEpochNow
        retry.reset()
        seen.clear()
        lastShots = null
        shotUnannouncedAt = null
        CameraTimingReporter.session.connectionOpened()
        onMain {
            // A different camera's clock error is forgotten; reconnecting the same camera keeps
            // it.
            if (stableCameraKey != key) clockMemory.forget()
            cameraIdentity = identity
            stableCameraKey = key
            identityEpoch = epoch
            connectionSerial++
            state = State.Connected(name)
        }
        Tlog.d("tether: connected to $name (${info?.manufacturer ?: "unknown maker"})")
        // Without a session (an experiment's reconnect), no intake starts and no tick is
        // scheduled.
        if (!openSession) return

        if (SonyIngest.classify(infoBytes) == SonyIngest.Mode.PC_REMOTE) {
            sony = SonyIngest(session, sonyHost(l), System::currentTimeMillis, { Thread.sleep(it) })
                .also { s -> onMain { sonyReading = s.reading } }
        } else {
            if (canonEos) {
                CanonVendorCommands.setRemoteMode(session, CanonVendorCommands.otherMaker(infoBytes))
                // A camera refusing SetEventMode is tolerated.
                runCatching { session.transact(Ptp.OP_CANON_SET_EVENT_MODE, listOf(1L), "SetEventMode") }
                CanonVendorCommands.keepDeviceOn(session, true)
            }
            readHealth(l)
            val listing = listHandles(l)
            if (!canonEos) {
                intake = NonCanonIntake(NonCanonNewShots(System.currentTimeMillis()), seen)
                    .also { it.establishBaseline(listing, effects(l)) }
            }
            offerWhatIsOnTheCard(l, listing)
        }
        // Each tick schedules the next, so a link has exactly one polling chain, started here.
        worker.schedule({ tick(l) }, TICK_MILLIS, TimeUnit.MILLISECONDS)
    }

    /** Worker: lets go of the camera. The session is closed only when the camera is still there. */
    private fun disconnect(closeSession: Boolean) {
        val l = link ?: return
        // Cleared first, so the link's pending tick sees link !== l and stops rescheduling.
        link = null
        // Errors closing the session are ignored; the connection is released and closed
        // regardless.
        if (closeSession) runCatching { l.session.transact(Ptp.OP_CLOSE_SESSION, label = "CloseSession") }
        PtpRecorder.end()?.let(RecordingUpload::markFinished)?.let { RecordingUploader.hint() }
        runCatching { l.conn.releaseInterface(l.iface) }
        runCatching { l.conn.close() }
        sony = null
        intake = null
        infoCache.clear()
        CameraTimingReporter.session.disconnected()
        onMain {
            // Only a Connected state falls back; Waiting or Failed stay as they are.
            if (state is State.Connected) state = if (running) State.Searching else State.Idle
            health = Health()
            sonyReading = null
            notReceiving = false
        }
    }

    // ---- The import loop -------------------------------------------------------------------

    private fun tick(l: Link) {
        // A tick from an earlier link ends here, which also ends its chain of reschedules.
        if (link !== l) return
        try {
            // While an experiment holds the camera, the loop keeps rescheduling but sends nothing.
            if (!hold) {
                val now = System.currentTimeMillis()
                val s = sony
                val n = intake
                when {
                    s != null -> {
                        s.poll()
                        if (s.linkLost) throw PtpException("the Sony link was lost")
                        val dropped = s.rawDropCount
                        if (dropped != rawSkippedCount) onMain { rawSkippedCount = dropped }
                    }
                    n != null -> {
                        // Waits up to 200 ms for ObjectAdded events and keeps only their first
                        // parameter, the new handle.
                        val added = readInterrupt(l, INTERRUPT_WAIT_MS)
                            ?.let { NikonExperiments.parseInterruptEvents(it, it.size) }.orEmpty()
                            .filter { it.code == EVENT_OBJECT_ADDED }.mapNotNull { it.params.firstOrNull() }
                        // The full card listing is read at most every 2 s; in between, only
                        // interrupt events bring new handles.
                        val listed = if (now >= nextListingAt) {
                            nextListingAt = now + LISTING_EVERY_MILLIS
                            listHandles(l)
                        } else emptyList()
                        n.process(now, added + listed, effects(l))
                    }
                    else -> canonEvents(l, now)
                }
                // A Sony reports through its own reading; other bodies are asked for health every
                // 30 s.
                if (sony == null && now >= nextHealthAt) readHealth(l)
                val notice = rawWatch.tick(now)
                // notReceiving turns on once a shot has gone unannounced for 10 s.
                val unannounced = shotUnannouncedAt?.let { now - it >= NOT_RECEIVING_MILLIS } == true
                onMain {
                    if (rawOnlyNotice != notice) rawOnlyNotice = notice
                    if (notReceiving != unannounced) notReceiving = unannounced
                }
            }
            worker.schedule({ tick(l) }, TICK_MILLIS, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // An interrupt is rethrown so a worker shutdown is not taken for a broken link.
            if (e is InterruptedException) throw e
            Tlog.w("tether: the camera link broke: ${e.message}")
            disconnect(closeSession = false)
            retryLater()
        }
    }

    /** A Canon EOS: one GetEvent, its property changes and the new files it announces. */
    private fun canonEvents(l: Link, now: Long) {
        val events = Ptp.parseEvents(l.session.transact(Ptp.OP_CANON_GET_EVENT, label = "GetEvent").data ?: ByteArray(0))
        for (p in events.props) when (p.code) {
            Ptp.PROP_AVAILABLE_SHOTS -> {
                val shots = Ptp.plausibleShotCount(p.value)
                // Fewer shots left with nothing announced: the camera took a photo we were not told about.
                if (shots != null && lastShots?.let { shots < it } == true && events.objects.isEmpty()) {
                    shotUnannouncedAt = shotUnannouncedAt ?: now
                }
                lastShots = shots
                onMain { health = health.copy(shotsRemaining = shots) }
            }
            // Battery values outside 0..100 are ignored and the previous reading kept.
            Ptp.PROP_BATTERY_POWER -> p.value.toInt().takeIf { it in 0..100 }
                ?.let { percent -> onMain { health = health.copy(batteryPercent = percent) } }
        }
        // Any announced object clears the unannounced-shot timer.
        if (events.objects.isNotEmpty()) shotUnannouncedAt = null
        for (o in events.objects) {
            rawWatch.noteShot(RawOnlyWatch.classify(o.name, o.format), now)
            CameraTimingReporter.session.seenHandle(o.handle)
            // A RAW file is counted only while it is not yet in seen; the step after the loop adds
            // it, so each RAW is counted once.
            if (o.handle !in seen && Ptp.isRawFilename(o.name)) onMain { rawSkippedCount++ }
        }
        // A handle joins seen only after a successful hand-over, so a failed one is not marked as
        // done.
        for (h in LiveBatch.fetchable(events.objects, seen)) {
            val o = events.objects.first { it.handle == h }
            val info = describe(l, h) ?: Ptp.ObjectInfo(o.format, o.size, o.name, null)
            if (fetchAndDeliver(l, h, info)) {
                seen += h
                CanonVendorCommands.transferComplete(l.session, true, h) { Tlog.d("tether: $it") }
            }
        }
        // RAW and non-JPEG files are marked seen without downloading, so they are never fetched
        // again.
        seen += events.objects.filter { Ptp.isRawFilename(it.name) || it.format != Ptp.FORMAT_JPEG }.map { it.handle }
    }

    private fun effects(l: Link) = object : NonCanonIntake.Effects {
        override fun download(handle: Long, info: Ptp.ObjectInfo) = fetchAndDeliver(l, handle, info)
        override fun describe(handle: Long) = describe(l, handle)
        override fun offerHeld(handles: List<Long>, reason: String) {
            Tlog.d("tether: offering ${handles.size} photo(s) instead of importing them: $reason")
            missed.addHeld(handles.map { h -> h to describe(l, h)?.let(Ptp::fingerprintOf) })
            publishMissed()
        }
        override fun alreadyHave(info: Ptp.ObjectInfo) = imported.contains(Ptp.fingerprintOf(info))
        override fun importProgress(done: Int, total: Int) = progress(done, total)
        override fun liveShot(format: ShotFormat) = rawWatch.noteShot(format, System.currentTimeMillis())
        override fun rawRefused(name: String) = onMain { rawSkippedCount++ }
        override fun log(line: String) = Tlog.d("tether: $line")
    }

    private fun sonyHost(l: Link) = object : SonyIngest.Host {
        override fun cancelled() = !running || hold || link !== l
        override fun readInterrupt(timeoutMs: Int) = readInterrupt(l, timeoutMs)
        override fun deliver(name: String, bytes: ByteArray) = deliver(name, bytes, Ptp.fingerprint(name, bytes.size.toLong()))
        // Waits for room in the frame budget but stops waiting once the Sony host is cancelled.
        override fun canDeliver() = onPhoto != null && budget.awaitRoom(FrameBudget.WAIT_MS, keepWaiting = { !cancelled() })
        override fun freeBytes() = runCatching { StatFs(context.filesDir.path).availableBytes }.getOrNull()
        override fun log(line: String) = Tlog.d("tether: $line")
        override fun publish(reading: SonyReading) = onMain { sonyReading = reading }
        override fun alreadyImported(name: String, size: Long) = imported.contains(Ptp.fingerprint(name, size))
    }

    private fun readInterrupt(l: Link, timeoutMs: Int): ByteArray? {
        val ep = l.interrupt ?: return null
        // The buffer is at least 64 bytes even when the endpoint reports a smaller packet size.
        val buffer = ByteArray(maxOf(ep.maxPacketSize, 64))
        val n = l.conn.bulkTransfer(ep, buffer, buffer.size, timeoutMs)
        // A timeout or error (zero or negative) gives null.
        return if (n > 0) buffer.copyOf(n) else null
    }

    // ---- Files on the card -----------------------------------------------------------------

    private fun describe(l: Link, handle: Long): Ptp.ObjectInfo? = infoCache.get(handle) { h ->
        runCatching { l.session.transact(Ptp.OP_GET_OBJECT_INFO, listOf(h), "GetObjectInfo") }.getOrNull()
            ?.takeIf { it.ok }?.data?.let(Ptp::parseObjectInfo)
    }

    private fun storages(l: Link): List<Long> =
        l.session.transact(Ptp.OP_GET_STORAGE_IDS, label = "GetStorageIDs").data?.let(Ptp::parseHandles).orEmpty()

    // Handles from every storage, joined; 0, 0 asks for all formats in any association. A storage
    // whose listing fails adds nothing.
    private fun listHandles(l: Link): List<Long> = storages(l).flatMap { sid ->
        l.session.transact(Ptp.OP_GET_OBJECT_HANDLES, listOf(sid, 0L, 0L), "GetObjectHandles")
            .takeIf { it.ok }?.data?.let(Ptp::parseHandles).orEmpty()
    }

    /** Battery, and the card's space, which also names the card for [CardRecovery]. */
    private fun readHealth(l: Link) {
        // The next reading is due before any I/O, so a failing read is not retried on every tick.
        nextHealthAt = System.currentTimeMillis() + HEALTH_EVERY_MILLIS
        val storage = storages(l).firstOrNull()?.let { sid ->
            l.session.transact(Ptp.OP_GET_STORAGE_INFO, listOf(sid), "GetStorageInfo").data?.let(NikonExperiments::parseStorageInfo)
        }
        // The battery is asked for only when DeviceInfo lists that property.
        val battery = if (l.info?.properties?.contains(NikonExperiments.PROP_BATTERY) == true) {
            runCatching {
                l.session.transact(NikonExperiments.OP_GET_DEVICE_PROP_VALUE, listOf(NikonExperiments.PROP_BATTERY.toLong()), "GetDevicePropValue")
                    .data?.firstOrNull()?.toInt()?.and(0xFF)
            }.getOrNull()
        } else null
        // The card is named by camera key and capacity, so two cards of equal capacity in one
        // camera look the same.
        card = CardRecovery.CardIdentity(
            l.key,
            storage?.maxBytes?.toString() ?: CardRecovery.CardIdentity.UNKNOWN_CAPACITY,
        )
        onMain {
            health = health.copy(
                batteryPercent = battery ?: health.batteryPercent,
                // The card's free space in images, where the body does not count shots itself.
                shotsRemaining = storage?.let { Ptp.plausibleShotCount(it.freeImages) } ?: health.shotsRemaining,
                freeBytes = storage?.freeBytes,
                freeCardFraction = storage?.takeIf { it.maxBytes > 0 }?.let { it.freeBytes.toDouble() / it.maxBytes },
            )
        }
    }

    /**
     * What the card holds that this phone has not imported: recovered at once when it was shot
     * since the last frame imported from this card for this event, otherwise offered.
     */
    private fun offerWhatIsOnTheCard(l: Link, listing: List<Long>) {
        val isJpeg = { h: Long -> describe(l, h)?.let { RawOnlyWatch.classify(it.name, it.format) == ShotFormat.JPEG } == true }
        val candidates = SonyCardCatchUp.scanSlice(listing, isJpeg, keepGoing = { running && link === l })
            .mapNotNull { h -> describe(l, h)?.takeIf { SonyCardCatchUp.offerable(it, imported, null, missed::isDismissed) }?.let { h to it } }
        val verdict = CardRecovery.verdict(
            candidates.map { (h, i) -> CardRecovery.Candidate(h, i.name, CardRecovery.frameNumber(i.name), i.capturedMillis) },
            card, watermark, currentEventId,
        )
        when (verdict) {
            is CardRecovery.Verdict.Recover -> {
                val since = verdict.sinceDisconnect.map { it.handle }.toSet()
                // Frames shot since the disconnect are imported now; the other candidates are
                // offered instead.
                missed.offerOldCard(candidates.map { it.first }.filter { it !in since }, verdict.olderOnCard)
                // Published before the recovery starts, so the offer shows while the frames come
                // in.
                publishMissed()
                recover(l, verdict.sinceDisconnect)
            }
            is CardRecovery.Verdict.Ask -> missed.offerOldCard(candidates.map { it.first }, verdict.unimported)
            CardRecovery.Verdict.Nothing -> missed.clearOldCard()
        }
        publishMissed()
    }

    private fun recover(l: Link, frames: List<CardRecovery.Candidate>) {
        onMain { recovered = Recovered(frames.size) }
        var lost = false
        for (c in frames) {
            val info = describe(l, c.handle)
            val kept = info != null && fetchAndDeliver(l, c.handle, info) {
                recovered = recovered?.let { it.copy(done = it.done + 1) }
            }
            // A frame not kept makes the recovery end as given up; done then stays below count.
            if (kept) seen += c.handle else lost = true
        }
        if (lost) onMain { recovered = recovered?.copy(gaveUp = true) }
    }

    private fun publishMissed() {
        val total = missed.total()
        onMain { missedShots = if (total > 0) MissedShots(total) else null }
    }

    fun importMissedShots() {
        worker.execute {
            val l = link ?: return@execute
            // Taken handles leave the offer during the import; the ones that fail go back with
            // their fingerprints.
            val taken = missed.take()
            publishMissed()
            val back = ArrayList<Long>()
            taken.handles.forEachIndexed { i, h ->
                progress(i + 1, taken.handles.size)
                val info = describe(l, h)
                // A frame already imported counts as done without downloading it again.
                if (info != null && (imported.contains(Ptp.fingerprintOf(info)) || fetchAndDeliver(l, h, info))) seen += h else back += h
            }
            if (back.isNotEmpty()) missed.putBack(back, taken.fingerprints)
            publishMissed()
            onMain { importProgressText = null }
        }
    }

    fun dismissMissedShots() {
        missed.dismiss()
        publishMissed()
    }

    fun dismissRecovered() {
        recovered = null
    }

    /** Imports the JPEGs on the card that [window] takes in and this phone does not have yet. */
    fun importExistingContents(window: Ptp.ImportWindow) {
        // With no lower bound, every unimported JPEG is wanted; files without a capture time are
        // always included.
        val since = window.earliest(lastImportAt)
        importProgressText = "Reading the card\u2026"
        worker.execute {
            val l = link ?: return@execute onMain { importProgressText = null }
            val jpegs = listHandles(l).mapNotNull { h ->
                describe(l, h)?.takeIf { RawOnlyWatch.classify(it.name, it.format) == ShotFormat.JPEG }?.let { h to it }
            }
            var alreadyHere = 0
            var outside = 0
            val wanted = jpegs.filter { (_, info) ->
                when {
                    imported.contains(Ptp.fingerprintOf(info)) -> false.also { alreadyHere++ }
                    since != null && info.capturedMillis?.let { it < since } == true -> false.also { outside++ }
                    else -> true
                }
            }
            var done = 0
            wanted.forEachIndexed { i, (h, info) ->
                progress(i + 1, wanted.size)
                if (fetchAndDeliver(l, h, info)) {
                    seen += h
                    done++
                }
            }
            missed.takeOnly(jpegs.filter { (_, info) -> imported.contains(Ptp.fingerprintOf(info)) }.map { it.first })
            publishMissed()
            val at = System.currentTimeMillis()
            // The import time is stored even when nothing new came in.
            prefs.edit().putLong(LAST_IMPORT_KEY, at).apply()
            onMain {
                importProgressText = null
                lastImportSummary = Ptp.importSummary(jpegs.size, done, alreadyHere, outside)
                lastImportAt = at
            }
        }
    }

    private fun progress(done: Int, total: Int) = onMain { importProgressText = "Importing $done of $total\u2026" }

    // ---- Handing photos over ---------------------------------------------------------------

    /**
     * Downloads one file and hands it over. False when it could not be: nobody to take it, no
     * room in the frame budget, a failed read, or a file too small to be the photo.
     */
    private fun fetchAndDeliver(l: Link, handle: Long, info: Ptp.ObjectInfo, onKept: () -> Unit = {}): Boolean {
        // Checked before waiting for budget room, so nothing blocks when nobody takes photos.
        if (onPhoto == null) return false
        // The wait ends early once stopped or when the link changed.
        if (!budget.awaitRoom(FrameBudget.WAIT_MS, keepWaiting = { running && link === l })) return false
        val bytes = download(l, handle, info.size) ?: return false
        // Kept only at the announced size or more and starting with the JPEG start bytes FF D8.
        if (bytes.size < info.size || bytes.size < 3 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) {
            Tlog.w("tether: ${info.name} came as ${bytes.size} of ${info.size} bytes, not delivered")
            // Counted once per fingerprint, however often the same file is retried.
            if (tooSmall.add(Ptp.fingerprintOf(info))) onMain { suspiciouslySmallCount++ }
            return false
        }
        val frame = CardRecovery.frameNumber(info.name)
        // The watermark advances only after the photo was saved, and only when both event and card
        // are known.
        return deliver(info.name, bytes, Ptp.fingerprintOf(info)) {
            val event = currentEventId
            val c = card
            if (event != null && c != null) watermark = CardRecovery.advance(watermark, c, event, frame)
            onKept()
        }
    }

    /** GetPartialObject in chunks where the camera offers it, else one GetObject. */
    private fun download(l: Link, handle: Long, size: Long): ByteArray? {
        // The whole file in one GetObject when partial reads are not offered or the size is
        // unknown (0 or less).
        if (l.info?.operations?.contains(Ptp.OP_GET_PARTIAL_OBJECT) != true || size <= 0) {
            val r = l.session.transact(Ptp.OP_GET_OBJECT, listOf(handle), "GetObject")
            return r.data?.takeIf { r.ok }
        }
        val whole = ChunkAssembler(size.toInt())
        while (whole.length < size) {
            // Chunks of at most 1 MiB from the current offset: a 2.5 MiB file comes as 1, 1 and
            // 0.5 MiB.
            val want = minOf(CHUNK_BYTES, size - whole.length)
            val r = l.session.transact(Ptp.OP_GET_PARTIAL_OBJECT, listOf(handle, whole.length.toLong(), want), "GetPartialObject")
            // A failed or empty chunk abandons the whole file, so the loop cannot spin without
            // progress.
            val chunk = r.data?.takeIf { r.ok && it.isNotEmpty() } ?: return null
            whole.add(chunk)
        }
        return whole.toBytes()
    }

    /**
     * Hands one JPEG to [onPhoto] on the main thread, through the frame budget. It counts as
     * imported once the handler took it. False when there was no handler to take it.
     */
    private fun deliver(name: String, bytes: ByteArray, fingerprint: String, onKept: () -> Unit = {}): Boolean {
        if (onPhoto == null) return false
        val reading = if (clockMemory.needsReading) CameraClock.read(bytes) else null
        // Marked in flight before the hand-over; settling true writes the imported set to prefs.
        imported.markInFlight(fingerprint)
        BudgetedHandoff.deliver(
            budget,
            handlerOf = { onPhoto?.let { handler -> { handler(bytes, name); CompletableDeferred(true) } } },
            postMain = { main.post(it) },
            beforeHandoff = {
                reading?.let(clockMemory::record)
                lastFrameBytes = bytes.size.toLong()
                framesInFlight = budget.inFlight
            },
            onSaved = {
                imported.settle(fingerprint, true)?.let { prefs.edit().putStringSet(IMPORTED_KEY, it).apply() }
                importedCount++
                framesInFlight = budget.inFlight
                CameraTimingReporter.session.delivered(budget.inFlight)
                onKept()
            },
            onNotSaved = { imported.settle(fingerprint, false); framesInFlight = budget.inFlight },
            onNotTaken = { imported.settle(fingerprint, false); framesInFlight = budget.inFlight },
        )
        // True once handed to the budget; whether it was saved arrives later through the
        // callbacks.
        return true
    }

    // ---- Camera experiments ----------------------------------------------------------------

    /** Runs [job] on the worker, between the import's own steps, or [onNoSession] on the main thread. */
    fun submitExperiment(job: (ExperimentChannel) -> Unit, onNoSession: () -> Unit) {
        worker.execute {
            // With no link, onNoSession runs on the main thread instead.
            val l = link ?: return@execute onMain(onNoSession)
            job(
                ExperimentChannel(
                    l.session, { l.info?.manufacturer.orEmpty() }, { },
                    { readInterrupt(l, it) }, { hold = it }, { !running || link !== l },
                ),
            )
        }
    }

    /** Drops the link and connects again, without opening a session when [withoutSession]. */
    fun experimentReconnect(withoutSession: Boolean, onNoSession: () -> Unit) {
        worker.execute {
            if (link == null) return@execute onMain(onNoSession)
            disconnect(closeSession = false)
            // With a session the import takes the camera back; without one it stays held.
            hold = withoutSession
            connect(openSession = !withoutSession)
        }
    }

    /** The import takes the camera back. */
    fun clearExperimentState() {
        hold = false
    }

    fun hasInterruptEndpoint(): Boolean = link?.interrupt != null

    companion object {
        const val PERMISSION_ACTION = "com.soltelix.labscapture.TETHER_USB_PERMISSION"
        private const val IMPORTED_KEY = "importedFrames"
        private const val LAST_IMPORT_KEY = "lastImportAt"
        /** PTP ObjectAdded, as other bodies send it on the interrupt endpoint. */
        private const val EVENT_OBJECT_ADDED = 0x4002
        /**
         * The tick period between polls; the interrupt wait adds to it on bodies that have that
         * endpoint.
         */
        private const val TICK_MILLIS = 250L
        private const val INTERRUPT_WAIT_MS = 200
        private const val LISTING_EVERY_MILLIS = 2_000L
        private const val HEALTH_EVERY_MILLIS = 30_000L
        private const val NOT_RECEIVING_MILLIS = 10_000L
        /**
         * 1 MiB.
         */
        private const val CHUNK_BYTES = 1L shl 20
    }
}
