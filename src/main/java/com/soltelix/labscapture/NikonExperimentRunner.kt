package com.soltelix.labscapture

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the screen state and the serialised queue for the Nikon experiments.
 *
 * The steps run on the same worker thread the import uses
 * (TetheredCamera.submitExperiment), so they cannot overlap the import, and
 * the result string is always posted back to the main thread for the UI. The
 * pure rules are all in NikonExperiments.
 */
class NikonExperimentRunner(
    /** The time source for the log and for every timed wait; injectable. */
    private val clock: () -> Long = NikonExperimentRunnerWallClockClosure,
) {
    companion object {
        /** Folder under the app's files directory where the log is written. */
        const val DIRECTORY = "nikon-experiments"
        /**
         * Interval between card listings in shutter mode, 2.5 s.
         */
        private const val POLL_MILLIS = 2500L
    }

    val log = ExperimentLog(clock)
    private val tracker = ShutterTracker()
    private val main = Handler(Looper.getMainLooper())

    var lines by mutableStateOf(listOf<String>())
        private set
    var info by mutableStateOf<NikonExperiments.DeviceInfo?>(null)
        private set
    var settingsNote by mutableStateOf("")
        private set
    /** The name of the step currently running, or null when idle. Drives spinners. */
    var working by mutableStateOf<String?>(null)
        private set
    /** Whole seconds left in the current shutter or listen capture. */
    var listenLeft by mutableIntStateOf(0)
        private set
    /** When non-null, the UI is showing the "what happened on the back of the
     *  camera?" panel for this step. */
    var awaitingScreenAnswer by mutableStateOf<String?>(null)
        private set
    /** A description of the session state an experiment left behind, or null when normal. */
    var sessionMode by mutableStateOf<String?>(null)
        private set
    var sonyStatus by mutableStateOf(SonyRemoteStatus())
        private set

    /** The stable camera key and identity epoch the shown [info] was read under. */
    private var infoFor: String? = null
    /**
     * Starts at 0, the same default visibleInfo uses.
     */
    private var infoEpoch = 0

    internal fun adopt(parsed: NikonExperiments.DeviceInfo, forName: String?, forEpoch: Int = 0) {
        info = parsed
        infoFor = forName
        infoEpoch = forEpoch
    }

    val maker: NikonExperiments.Maker
        get() = NikonExperiments.makerOf(info?.manufacturer)

    /**
     * The info, shown only while it was read from the connected camera under
     * the given [epoch].
     */
    fun visibleInfo(connectedName: String?, epoch: Int = 0): NikonExperiments.DeviceInfo? =
        if (connectedName != null && connectedName == infoFor && epoch == infoEpoch) info else null

    /**
     * Call whenever the connected stable name changes (including to null on
     * disconnect) to clear the remembered identity as part of disconnect cleanup.
     */
    fun cameraChanged(connectedName: String?) {
        // A repeat call with the same name keeps everything. This includes null to null after a
        // disconnect has already been handled.
        if (infoFor == connectedName) return
        resetSession()
    }

    /** Stops any running step and, if a Sony step held the tether, reconnects the normal way. */
    fun panelClosed() {
        cancel.set(true)
        sonyTether?.let { backToNormal(it) }
    }

    /**
     * Cancels the running step and clears the session mode, the pending answer,
     * the Sony state and the device info.
     */
    fun resetSession() {
        // infoEpoch is left as is. visibleInfo still returns null, because infoFor is null and it
        // needs a non-null name.
        cancel.set(true)
        sessionMode = null
        awaitingScreenAnswer = null
        sonyStatus = SonyRemoteStatus()
        // With the tether cleared, SonyOutput.update ignores later changes and panelClosed no
        // longer reconnects.
        sonyTether = null
        info = null
        infoFor = null
    }

    /**
     * Files are added from the worker thread and read while sharing, so the lists are
     * copy-on-write.
     */
    private val rawFiles = CopyOnWriteArrayList<File>()
    private val shotFiles = CopyOnWriteArrayList<File>()
    /** Name of the last Sony still kept on the phone, for the UI to point at. */
    var keptShotName by mutableStateOf<String?>(null)
        private set

    private val cancel = AtomicBoolean(false)
    /** The tether the Sony buttons drive, once one of them has been pressed. */
    @Volatile
    private var sonyTether: TetheredCamera? = null

    /** Up to 500 characters of free text from the user about the camera's own screen. */
    fun updateSettingsNote(text: String) { settingsNote = text.take(500) }

    // --- backend -----------------------------------------------------------------

    private fun note(step: String, result: String) {
        Tlog.d(NikonExperiments.telemetryLine(step))
        log.add(step, result)
        publish()
    }

    private fun noteLine(body: String) {
        Tlog.d(NikonExperiments.telemetryLine("note"))
        log.addLine(body)
        publish()
    }

    /** Publishes a screen-ready copy of the log lines on the main thread. */
    private fun publish() {
        // The snapshot is built on the calling thread and replaces lines as a whole on the main
        // thread.
        val snapshot = log.lines().map { ExperimentLog.forScreen(it) }
        main.post { lines = snapshot }
    }

    private fun onMain(block: () -> Unit) {
        main.post { block() }
    }

    /** The log as text, with its header. */
    fun logText(cameraName: String, usbLines: List<String> = emptyList()): String =
        log.text(header(cameraName, usbLines))

    /** Everything worth sharing: the written log and every raw .bin it has added. */
    fun shareableFiles(context: Context, cameraName: String, usbLines: List<String> = emptyList()): List<File> =
        listOf(writeLogFile(context, cameraName, usbLines)) + rawFilesToShare()

    /** The raw replies saved so far that still exist on disk. */
    internal fun rawFilesToShare(): List<File> = rawFiles.filter { it.isFile }

    /** The last Sony shot kept on the phone, or null when there is none or it is gone. */
    internal fun keptShot(): File? = shotFiles.lastOrNull()?.takeIf { it.isFile }

    internal fun sonyOutput(dir: File): SonyRemoteSteps.Output = SonyOutput(dir)

    private fun header(cameraName: String, usbLines: List<String>): List<String> {
        // Read once, so the header uses one consistent info even if it is replaced meanwhile.
        val i = info
        val camera = if (i == null) cameraName
        else "$cameraName (${i.manufacturer} ${i.model}, firmware ${i.firmwareVersion}, " +
            "serial ${i.serialNumber.ifBlank { "blank" }})"
        return NikonExperiments.logHeader(
            "v1.1.0 705e8847+dirty 2026-11-03 03:55",
            "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "${Build.MANUFACTURER} ${Build.MODEL}",
            camera,
            settingsNote,
            usbLines,
        )
    }

    /** Writes the log to a file named for now. Returns the file for sharing. */
    fun writeLogFile(context: Context, cameraName: String, usbLines: List<String> = emptyList()): File {
        val dir = File(context.filesDir, DIRECTORY).apply { mkdirs() }
        // The name is stamped to the second. Two writes in the same second share a name, and the
        // later one replaces the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(clock.invoke()))
        val file = File(dir, "camera-experiment-log-$stamp.txt")
        file.writeText(logText(cameraName, usbLines))
        return file
    }

    // --- the queue ----------------------------------------------------------------

    /** Start a step. Declines while one is running, or while the camera is in a
     *  wedged state, except for backing out to normal. Returns false when it
     *  declined. */
    private fun begin(step: String): Boolean {
        if (working != null) return false
        sonyStatus.wedged?.let {
            // backToNormal is the only step allowed while the camera is marked wedged, so there is
            // always a way out.
            if (step != "backToNormal") {
                noteLine("not run ($step): $it")
                return false
            }
        }
        // working is set synchronously, so a second begin before finish() posts its reset is
        // declined.
        working = step
        // Clears a stop left over from an earlier step so it does not end this one at once.
        cancel.set(false)
        return true
    }

    private fun finish() = onMain { working = null; listenLeft = 0 }

    /** Runs [job] on the import queue, never concurrently with it. */
    private fun submit(tether: TetheredCamera, step: String, job: (ExperimentChannel) -> Unit) {
        if (!begin(step)) return
        tether.submitExperiment(
            { ch ->
                try {
                    job(ch)
                } catch (e: InterruptedException) {
                    throw e
                } catch (e: Exception) {
                    note(step, "stopped: ${e.message ?: e.toString()}")
                } finally {
                    finish()
                }
            },
            {
                // The job never ran, so its finally block will not release the step; it is
                // released here.
                note(step, "not run: there is no live camera session")
                finish()
            },
        )
    }

    /** One transaction, reported either way; null when it threw. */
    private fun send(
        ch: ExperimentChannel, step: String, label: String, opcode: Int,
        params: List<Long> = emptyList(), outData: ByteArray? = null,
    ): PtpResult? = try {
        val r = ch.transact(opcode, params, outData, "NIKON-EXP $label")
        note(step, "$label -> ${NikonExperiments.responseText(r.responseCode, null)}" +
            (r.data?.let { ", ${it.size} bytes" } ?: ""))
        r
    } catch (e: PtpException) {
        note(step, "$label -> ${NikonExperiments.responseText(null, e)}")
        null
    }

    // --- identify -----------------------------------------------------------------

    fun identify(tether: TetheredCamera) = submit(tether, "identify") { ch ->
        // Read before the request, so the result is tied to the session it was read in.
        val epochAtStart = tether.identityEpochNow
        note("identify", "asking the camera for GetDeviceInfo (0x1001)")
        // A null reply means the transaction threw, and send has already logged it.
        val r = send(ch, "identify", "GetDeviceInfo", 0x1001) ?: return@submit
        val parsed = r.data?.let { NikonExperiments.parseDeviceInfo(it) }
        if (!r.ok || parsed == null) {
            note("identify", "could not read the answer. Raw: ${NikonExperiments.rawHex(r.data ?: ByteArray(0))}")
            return@submit
        }
        // The key is read after the reply, but the epoch was read before the request. visibleInfo
        // shows the info only while both still match the live connection.
        val name = tether.stableCameraKey
        // info is Compose state, so it is adopted on the main thread.
        onMain { adopt(parsed, name, epochAtStart) }
        NikonExperiments.deviceReport(parsed).forEach { note("identify", it) }
        val maker = NikonExperiments.makerOf(parsed.manufacturer)
        if (maker == NikonExperiments.Maker.OTHER) {
            note("identify", "This is not a Nikon or a Sony, so the experiments are hidden. Nothing else was sent.")
            return@submit
        }
        if (maker == NikonExperiments.Maker.SONY) {
            NikonExperiments.sonyModeLines(parsed).forEach { note("identify", it) }
        }
        // Three reads, each of them only if the camera lists it, each on its own.
        readClock(ch, parsed)
        readBattery(ch, parsed)
        readStorage(ch, parsed)
        note("identify", "done. Reads only, nothing on the camera was changed.")
    }

    private fun readClock(ch: ExperimentChannel, i: NikonExperiments.DeviceInfo) {
        // GetDevicePropValue is sent only when the camera lists both the command and the property.
        if (!i.operations.contains(0x1015) || !i.properties.contains(0x5011)) {
            note("clock", "DateTime (0x5011) is not listed by this camera")
            return
        }
        val r = send(ch, "clock", "GetDevicePropValue DateTime", 0x1015, listOf(0x5011L)) ?: return
        // The phone's reading is taken in the same step, after the command has
        // come back, so the two are as close together as a transaction allows.
        val phoneNow = clock.invoke()
        NikonExperiments.clockReport(if (r.ok) r.data else null, phoneNow, TimeZone.getDefault())
            .forEach { note("clock", it) }
    }

    private fun readBattery(ch: ExperimentChannel, i: NikonExperiments.DeviceInfo) {
        if (!i.operations.contains(0x1015) || !i.properties.contains(0x5001)) {
            note("battery", "BatteryLevel (0x5001) is not listed by this camera")
            return
        }
        val r = send(ch, "battery", "GetDevicePropValue BatteryLevel", 0x1015, listOf(0x5001L)) ?: return
        note("battery", NikonExperiments.batteryText(if (r.ok) r.data else null))
    }

    private fun readStorage(ch: ExperimentChannel, i: NikonExperiments.DeviceInfo) {
        if (!i.operations.contains(0x1004)) {
            note("storage", "GetStorageIDs (0x1004) is not listed by this camera")
            return
        }
        // A not-ok reply ends the storage read without another note; send has already logged the
        // response code.
        val r = send(ch, "storage", "GetStorageIDs", 0x1004)?.takeIf { it.ok } ?: return
        val storages = r.data?.let { NikonExperiments.parseStorageIds(it) } ?: return
        note("storage", "${storages.size} storage(s): ${storages.joinToString { NikonExperiments.hex32(it) }}")
        if (!i.operations.contains(0x1005)) return
        for (sid in storages) {
            val info = send(ch, "storage", "GetStorageInfo ${NikonExperiments.hex32(sid)}", 0x1005, listOf(sid))
                ?.takeIf { it.ok }?.data?.let { NikonExperiments.parseStorageInfo(it) }
            // Each storage is reported on its own, so one that fails does not stop the rest.
            if (info == null) {
                note("storage", "could not read StorageInfo for ${NikonExperiments.hex32(sid)}")
            } else {
                NikonExperiments.storageLines(sid, info).forEach { note("storage", it) }
            }
        }
    }

    // --- listen and shutter ---------------------------------------------------------

    /**
     * Listens on the interrupt endpoint for [seconds], polls the vendor GetEvent
     * where the camera lists it, and when [shutterMode] is set also watches the
     * card for new objects.
     */
    fun listen(tether: TetheredCamera, seconds: Int, shutterMode: Boolean) {
        val step = if (shutterMode) "shutter" else "listen"
        // Without device info nothing starts, and no step is begun or logged.
        val i = info ?: return
        submit(tether, step) { ch ->
            val vendorPolling = NikonExperiments.canListenVendorEvents(i)
            val tally = NikonExperiments.EventTally()
            note(step, "started, $seconds seconds. Normal photo import is paused meanwhile. " +
                "Interrupt endpoint ${if (tether.hasInterruptEndpoint()) "present" else "ABSENT"}. " +
                when {
                    vendorPolling -> "Vendor GetEvent 0x90C7 will be polled once a second."
                    NikonExperiments.makerOf(i.manufacturer) == NikonExperiments.Maker.NIKON ->
                        "Vendor GetEvent 0x90C7 is NOT listed, so it is not polled."
                    else -> "No vendor command is sent to this camera, it is only listened to."
                })
            // If GetStorageIDs throws or returns nothing parseable, this falls back to an empty
            // list. listHandles then makes one request with 0xFFFFFFFF instead of one per storage.
            val storages = if (shutterMode && i.operations.contains(0x1004)) {
                runCatching {
                    ch.transact(0x1004).data?.let { NikonExperiments.parseStorageIds(it) }
                }.getOrNull() ?: emptyList()
            } else emptyList()
            val baseline = HashSet<Long>()
            if (shutterMode) {
                baseline += listHandles(ch, storages)
                note(step, "baseline: ${baseline.size} object(s) on the card before you shoot")
            }
            // The Long multiply keeps a large second count from overflowing Int.
            val endAt = clock.invoke() + seconds * 1000L
            var nextVendor = 0L
            // The first card poll comes one interval after the start, because the baseline was
            // listed just before.
            var nextPoll = clock.invoke() + POLL_MILLIS
            var vendorSilent = 0
            var lastShown = -1
            // The loop ends on whichever comes first: the Stop button, the queue cancelling the
            // channel, or the deadline. Each pass blocks for at most about 100 ms in the interrupt
            // read, so a stop is noticed within roughly that time plus any transaction in flight.
            while (!cancel.get() && !ch.cancelled.invoke() && clock.invoke() < endAt) {
                // Rounds up, so the countdown never shows 0 while still running. With 2,500 ms
                // left it shows 2 + 1 = 3; with 1 ms left it shows 1. finish() sets it to 0.
                val left = ((endAt - clock.invoke()) / 1000).toInt() + 1
                // The count is posted only when it changes, so the main thread gets about one post
                // a second rather than one per pass.
                if (left != lastShown) {
                    lastShown = left
                    onMain { listenLeft = left }
                }

                // The fast path: the interrupt endpoint itself.
                ch.readInterrupt(100)?.let { data ->
                    val events = NikonExperiments.parseInterruptEvents(data, data.size)
                    note(step, "interrupt read, ${data.size} bytes, ${events.size} event(s). " +
                        "Raw: ${NikonExperiments.rawHex(data)}")
                    for (event in events) {
                        tally.add(event.code)
                        note(step, "interrupt event: ${NikonExperiments.eventLabel(event.code)}, " +
                            "tx=${event.transactionId}, params=[" +
                            event.params.joinToString { NikonExperiments.hex32(it) } + "]")
                        // ObjectAdded (0x4002) carries the new object's handle.
                        if (shutterMode && event.code == 0x4002 && event.params.isNotEmpty()) {
                            // The new object's handle is taken as the first parameter.
                            tracker.firstSight("interrupt ObjectAdded", event.params[0], clock.invoke())
                                ?.let { noteLine("shutter: $it") }
                        }
                    }
                }

                val now = clock.invoke()
                // The vendor readback, at most once a second.
                if (vendorPolling && now >= nextVendor) {
                    // The next slot is set before the call, so a failing GetEvent still waits a
                    // second before it is tried again. nextVendor starts at 0, so the first poll
                    // happens on the first pass.
                    nextVendor = now + 1000
                    val r = try { ch.transact(0x90C7, label = "NIKON-EXP GetEvent90C7") }
                        catch (e: PtpException) { note(step, "vendor GetEvent failed: ${e.message}"); null }
                    val data = r?.data
                    if (r == null) {
                        // reported above
                    } else if (data == null || data.size <= 2) {
                        vendorSilent++
                    } else {
                        val events = NikonExperiments.parseVendorEvents(data)
                        note(
                            step,
                            "vendor GetEvent ${NikonExperiments.responseText(r.responseCode, null)}, " +
                                "${events.size} event(s): " +
                                events.joinToString {
                                    "${NikonExperiments.hex(it.code)}/" +
                                        NikonExperiments.hex32(it.param)
                                } + ". Raw: ${NikonExperiments.rawHex(data)}",
                        )
                    }
                }

                // The second, independent path: polling the card for new objects.
                if (shutterMode && clock.invoke() >= nextPoll) {
                    nextPoll = clock.invoke() + POLL_MILLIS
                    for (handle in listHandles(ch, storages)) {
                        // Adding the handle to the baseline means polling reports each handle
                        // once. A line is written only when firstSight returns one.
                        if (!baseline.contains(handle)) {
                            baseline.add(handle)
                            tracker.firstSight("poll GetObjectHandles", handle, clock.invoke())
                                ?.let { noteLine("shutter: $it") }
                        }
                    }
                }
            }
            note(step, "event tally: ${tally.summary()}")
            // The empty-poll count is reported only when vendor polling ran.
            note(step, (if (cancel.get()) "stopped. " else "finished. ") +
                if (vendorPolling) "$vendorSilent empty vendor GetEvent poll(s) not listed above." else "")
        }
    }

    private fun listHandles(ch: ExperimentChannel, storages: List<Long>): List<Long> {
        val found = ArrayList<Long>()
        // An empty list still produces exactly one request.
        for (sid in (storages.ifEmpty { listOf(0xFFFFFFFFL) })) {
            // One storage failing must not hide the others.
            val r = runCatching {
                ch.transact(0x1007, listOf(sid, 0L, 0L), label = "NIKON-EXP GetObjectHandles")
            }.getOrNull()
            // Storages that throw or answer not-ok add nothing. They are skipped without a note.
            if (r != null && r.ok) r.data?.let { found += Ptp.parseHandles(it) }
        }
        return found
    }

    /** Menu pressed instead of the shutter: report now that it happened. */
    fun stampShutter() = noteLine("shutter: ${tracker.stamp(clock.invoke())}")

    fun stopListening() = cancel.set(true)

    // --- the session tests ------------------------------------------------------------

    /** Sends CloseSession and leaves the USB link connected. */
    fun closeSession(tether: TetheredCamera) = submit(tether, "closeSession") { ch ->
        note("closeSession", "sending CloseSession (0x1003); the USB link stays connected; normal import is paused")
        val r = ch.closeSession()
        note("closeSession", "-> ${NikonExperiments.responseText(r.responseCode, null)}. " +
            "Now look at the back of the camera.")
        onMain {
            sessionMode = "Session closed by experiment (USB still connected)"
            awaitingScreenAnswer = "closeSession"
        }
    }

    /** Sends OpenSession with transaction numbering restarted. */
    fun reopenSession(tether: TetheredCamera) = submit(tether, "openSession") { ch ->
        note("openSession", "sending OpenSession (0x1002, session id 1) with transaction numbering restarted")
        val r = ch.openSession()
        note("openSession", "-> ${NikonExperiments.responseText(r.responseCode, null)}. " +
            "Now look at the back of the camera.")
        onMain {
            sessionMode = "Session re-opened by experiment (normal import still paused)"
            awaitingScreenAnswer = "openSession"
        }
    }

    /**
     * No session at all: a fresh connection that is never asked to open one.
     * Diagnostic only.
     */
    fun connectWithoutSession(tether: TetheredCamera) {
        if (!begin("noSession")) return
        note("noSession", "disconnecting and reconnecting WITHOUT a session. Nothing will be read or written. " +
            "Look at the back of the camera in a few seconds.")
        tether.experimentReconnect(true) {
            note("noSession", "not run: there is no live camera session")
            finish()
        }
        onMain {
            sessionMode = "Connected WITHOUT a session (nothing sent)"
            awaitingScreenAnswer = "connectWithoutSession"
        }
        // The reconnect runs off the queue, so the step is released after two seconds.
        main.postDelayed({ working = null }, 2_000)
    }

    /**
     * The way back after a session test: reconnects the normal way, stopping a
     * running step first if there is one.
     */
    fun backToNormal(tether: TetheredCamera) {
        // Cleared first, so a Sony step still running can no longer change sonyStatus through
        // SonyOutput.update.
        sonyTether = null
        val forced = working != null
        // When forced, begin() is skipped. The running step keeps owning working, and its own
        // finish() clears it once the cancel flag stops it.
        if (forced) cancel.set(true) else if (!begin("backToNormal")) return
        note("backToNormal", if (forced)
            "stopping the running step, then reconnecting the normal way (OpenSession, card listing, polling)"
        else
            "reconnecting the normal way (OpenSession, card listing, polling)")
        tether.experimentReconnect(false) {
            tether.clearExperimentState()
            note("backToNormal", "no live camera session; cleared, the next connection is normal")
            finish()
        }
        // Replacing the status also clears any wedged mark that would make begin() decline further
        // steps.
        onMain { sessionMode = null; sonyStatus = SonyRemoteStatus() }
        // The reconnect runs off the queue, so a non-forced step is released after a fixed two
        // seconds.
        if (!forced) main.postDelayed({ working = null }, 2_000)
    }

    // --- the candidate catalogues --------------------------------------------------

    fun tryCandidate(tether: TetheredCamera, c: NikonExperiments.Candidate) =
        submit(tether, c.id) { ch ->
            note(c.id, "sending ${c.requestText}")
            val r = send(ch, c.id, c.title, c.opcode, c.params, c.propertyValue)
            // Asked whenever the camera answered, whether or not the command passed.
            if (r != null) {
                note(c.id, "now look at the back of the camera")
                onMain { awaitingScreenAnswer = c.id }
            }
        }

    fun answerScreen(answer: NikonExperiments.ScreenAnswer, note: String) {
        // An answer given while no step is pending is logged under "unspecified step".
        val stepId = awaitingScreenAnswer ?: "unspecified step"
        noteLine(NikonExperiments.screenAnswerLine(stepId, answer, note, maker))
        awaitingScreenAnswer = null
    }

    fun answerShutterWorks(works: Boolean) {
        noteLine(NikonExperiments.shutterWorksLine(works, sessionMode))
    }

    // --- Sony remote steps -----------------------------------------------------------

    fun sonyHandshake(tether: TetheredCamera, dir: File) =
        sonyStep(tether, "sonyHandshake", dir) { it.handshake() }

    fun sonyWatch(tether: TetheredCamera, dir: File) =
        sonyStep(tether, "sonyWatch", dir) { it.watch(60) }

    fun sonyLook(tether: TetheredCamera, dir: File) =
        sonyStep(tether, "sonyLook", dir) { it.lookAtWaitingShot() }

    fun sonyDownload(tether: TetheredCamera, dir: File, acknowledgedWarning: Boolean) =
        sonyStep(tether, "sonyDownload", dir) { it.downloadWaitingShot(acknowledgedWarning) }

    /** Runs one Sony step on the queue; only for a Sony and only while idle. */
    private fun sonyStep(tether: TetheredCamera, step: String, dir: File, run: (SonyRemoteSteps) -> Unit) {
        // Declines silently when the camera is not a Sony or a step is running. Nothing is logged.
        if (maker != NikonExperiments.Maker.SONY || working != null) return
        sonyTether = tether
        submit(tether, step) { ch ->
            run(
                SonyRemoteSteps(
                    ch, SonyOutput(dir), clock,
                    { Thread.sleep(it) },
                    { cancel.get() || ch.cancelled.invoke() },
                    { tracker.sinceStamp(clock.invoke()) },
                )
            )
        }
    }

    fun answerCardHoldsShot(holds: Boolean) {
        noteLine(SonyRemoteUi.cardHoldsShotLine(holds))
    }

    /** Where the Sony steps report to: the log, the kept files and the screen state. */
    private inner class SonyOutput(private val dir: File) : SonyRemoteSteps.Output {

        override fun note(step: String, line: String) {
            this@NikonExperimentRunner.note(step, line)
        }

        override fun saveReply(label: String, bytes: ByteArray): String {
            val file = keep(label, "bin", bytes)
            rawFiles.add(file)
            return file.name
        }

        override fun saveShot(label: String, extension: String, bytes: ByteArray): String {
            val file = keep(label, extension, bytes)
            shotFiles.add(file)
            onMain { keptShotName = file.name }
            note("sonyDownload", "the shot is kept on this phone at ${file.absolutePath}")
            return file.name
        }

        private fun keep(label: String, extension: String, bytes: ByteArray): File {
            // The label is part of the name, so replies with different labels saved in the same
            // second do not share a file.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(clock.invoke()))
            return ExperimentFiles.write(dir, "sony-$label-$stamp.$extension", bytes)
        }

        override fun update(change: (SonyRemoteStatus) -> SonyRemoteStatus) {
            // Once sonyTether is cleared, by backToNormal or resetSession, status changes from a
            // Sony step still in flight are dropped.
            if (sonyTether == null) return
            onMain { sonyStatus = change(sonyStatus) }
        }

        override fun current(): SonyRemoteStatus = sonyStatus

        /** Usable space on the nearest existing folder at or above [dir]. */
        override fun freeBytes(): Long? {
            var folder: File? = dir
            // Walks up to the nearest existing folder, because dir may not exist yet. Returns null
            // if no folder on the path exists.
            while (folder != null && !folder.exists()) folder = folder.parentFile
            return folder?.usableSpace
        }

        override fun secondsLeft(seconds: Int) {
            onMain { listenLeft = seconds }
        }
    }
}
