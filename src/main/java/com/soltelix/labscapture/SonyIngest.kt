package com.soltelix.labscapture

/**
 * Pulls what the camera is holding onto the phone, once it has been switched
 * into 'PC Remote' mode and told to save to the computer.
 *
 * The transfer is done by asking for a shot's information and then the shot.
 * No command here starts the camera photographing.
 *
 * The connecting sequence is fixed:
 *
 *     1. SDIO_Connect (0x9201), first phase
 *     2. SDIO_Connect (0x9201), second phase
 *     3. GetExtDeviceInfo (0x9202)
 *     4. SDIO_Connect (0x9201), third phase
 *
 * and then one `GetAllExtDevicePropInfo` (0x9209) read.
 *
 * The polling: `GetAllExtDevicePropInfo` (0x9209) once a second, or sooner
 * when an ObjectAdded event comes, reads where the camera saves and how many
 * shots are waiting. Each waiting shot is then described with GetObjectInfo
 * and taken with GetObject. Every command passes `SonyPcRemote.gate` first;
 * one it refuses is never sent.
 */
class SonyIngest(
    private val session: PtpSession,
    private val host: Host,
    private val clock: () -> Long,
    private val sleep: (Long) -> Unit,
    initial: SonyReading = SonyReading(pcRemote = true),
) {

    /** How the reader drives it. */
    interface Host {
        /** True when the work should stop. */
        fun cancelled(): Boolean

        /** Read the interrupt endpoint for a while; null when nothing came.
         *  Timing out is normal. Carries the event packet, e.g. ObjectAdded. */
        fun readInterrupt(timeoutMs: Int): ByteArray?

        /** Hand a whole finished JPEG over for saving and processing. Returns
         *  whether it was taken. */
        @Throws(InterruptedException::class)
        fun deliver(name: String, bytes: ByteArray): Boolean

        /** May a download be started at all? Nothing is taken into memory
         *  when nothing is ready to receive it. */
        fun canDeliver(): Boolean

        /** Bytes free on the app's storage, or null if it could not be read.
         *  Used to leave a shot on the camera rather than fill the phone. */
        fun freeBytes(): Long?

        /** What the reader did, in plain words, for the support log. */
        fun log(line: String)

        /** The reading changed; show it. */
        fun publish(reading: SonyReading)

        /** Whether a file of this name and size is already imported or on
         *  its way in, so it is not handed over twice. */
        fun alreadyImported(name: String, size: Long): Boolean = false

        /** A shot was read but not kept on the phone; it is still on the
         *  card. [name] accompanies the user-visible count. */
        fun noteNotSaved(name: String) = Unit
    }

    /** What is shown on the screen. */
    var reading: SonyReading = initial
        private set

    /** The link failed too often and has to be rebuilt. */
    var linkLost = false
        private set

    /** Shots waiting at the last whole table read. */
    var lastWaiting = 0
        private set

    /** JPEGs handed to the app. */
    var jpegCount = 0
        private set

    /** Shots that arrived but were not JPEGs, and were dropped. */
    var rawDropCount = 0
        private set

    companion object {
        /** The one event this reads on the interrupt endpoint. */
        const val EVENT_OBJECT_ADDED = 0xC201

        /** How long each interrupt read waits. */
        const val EVENT_WAIT_MILLIS = 200

        /** Tries of each 0x9202 parameter list. */
        const val EXT_TRIES_PER_SHAPE = 3

        /** Failures in a row to read 'is there anything waiting' before
         *  calling the connection gone. */
        const val FAILURES_BEFORE_LINK_LOST = 3

        /** Objects taken in one pass at most; the rest wait for the next. */
        const val MAX_OBJECTS_PER_PASS = 50

        /** Failed downloads in a row before the link is rebuilt. */
        const val DOWNLOAD_FAILURES_BEFORE_LINK_LOST = 2

        /** Incomplete tables in a row before the save destination is shown
         *  as unreadable. */
        const val UNREADABLE_BEFORE_MESSAGE = 3

        /** A JPEG smaller than this is taken to be a thumbnail, not the
         *  photograph. */
        const val MIN_REAL_JPEG_BYTES = 120_000

        /** How long after RAW files were dropped, with no JPEG, before the
         *  camera is said to be on RAW only. */
        const val RAW_ONLY_GRACE_MILLIS = 6_000L

        /** Largest shot of an unlisted format that is kept. */
        const val UNKNOWN_FORMAT_KEEP_LIMIT = 32L * 1024 * 1024

        /** Pause between 0x9202 tries. */
        const val RETRY_PAUSE_MILLIS = 150L

        /** Pause before a second try at handing a JPEG over. */
        const val HANDOVER_RETRY_MILLIS = 300L

        /** How long GetObject's first read may wait for the camera. */
        const val GET_OBJECT_FIRST_READ_MS = 30_000

        /** Handshakes tried at most, and the pause between them. */
        const val MAX_HANDSHAKE_TRIES = 5
        /**
         * With 5 tries at least 4_000 ms apart, the last starts no sooner than 16_000 ms after the
         * first.
         */
        const val HANDSHAKE_RETRY_MILLIS = 4_000L

        /** GetObjectInfo tries, and the pause between them. */
        const val INFO_TRIES = 3
        const val INFO_RETRY_MILLIS = 300L

        /** A pass runs at least this often. */
        const val PASS_EVERY_MILLIS = 1_000L

        /** Tell from a PTP DeviceInfo whether this is a Sony, and whether it
         *  offers the PC Remote operations. */
        fun classify(
            deviceInfo: ByteArray?,
        ): Mode {
            // A DeviceInfo that is missing or fails to parse gives NOT_SONY rather than an
            // exception.
            val info = runCatching { deviceInfo?.let { NikonExperiments.parseDeviceInfo(it) } }.getOrNull()
            return when {
                info == null -> Mode.NOT_SONY
                NikonExperiments.makerOf(info.manufacturer) != NikonExperiments.Maker.SONY -> Mode.NOT_SONY
                // Every listed PC Remote operation must be offered; a Sony missing even one is
                // OTHER_USB_MODE.
                NikonExperiments.sonyPcRemoteOperations.all { it in info.operations } -> Mode.PC_REMOTE
                else -> Mode.OTHER_USB_MODE
            }
        }
    }

    enum class Mode { NOT_SONY, PC_REMOTE, OTHER_USB_MODE }

    /**
     * Reset by any table read or completed download; at FAILURES_BEFORE_LINK_LOST it sets
     * linkLost.
     */
    private var transportFailures = 0

    /** Failed downloads in a row. */
    private var downloadFailures = 0
    private var unreadableStreak = 0
    /**
     * Once true, connect returns at once; nothing in this class sets it back to false.
     */
    private var handshakeDone = false
    /** Handshakes tried so far. */
    private var handshakeTries = 0
    private var lastHandshakeAt = 0L
    /** Same object twice in a row is not progress: the camera offers the
     *  just-taken shot again rather than saying there is nothing left. */
    private var lastObjectKey: String? = null
    /**
     * Starting at 0, the first pass after the handshake runs on the first poll, unless the clock
     * reads below PASS_EVERY_MILLIS.
     */
    private var lastPassAt = 0L
    /**
     * Null while the RAW-only clock is not running.
     */
    private var rawDroppedAt: Long? = null
    /**
     * The destination is logged only once per instance, at the first readable result.
     */
    private var saveLogged = false

    /** Every command goes through the gate first; a refused one is never
     *  sent. */
    @Throws(PtpException::class)
    private fun send(
        opcode: Int,
        params: List<Long>,
        label: String,
        allowDownload: Boolean = false,
        firstReadTimeoutMs: Int? = null,
        discard: Boolean = false,
        outData: ByteArray? = null,
    ): PtpResult =
        when (val gate = SonyPcRemote.gate(opcode, params, outData?.size, allowDownload, outData)) {
            is NikonExperiments.Gate.Allowed ->
                session.transact(opcode, params, label, outData, firstReadTimeoutMs, discard)
            is NikonExperiments.Gate.Refused -> throw PtpRefusedException("refused: ${gate.why}")
        }

    /** Connect, once. Returns true when the camera answered the whole
     *  sequence. False is not an error to surface: the camera is off, or
     *  somebody holds it, or it is not in PC Remote, and all of those are
     *  waited out rather than fought. */
    fun connect(): Boolean {
        if (handshakeDone) return true
        // Counted before the attempt, so a failed try still uses up one of MAX_HANDSHAKE_TRIES.
        handshakeTries++
        lastHandshakeAt = clock()
        val t0 = clock()
        host.log("sony: handshake try ${handshakeTries}")
        try {
            // SDIO_Connect, then the device-info read between the second and
            // the third, then once more.
            for (phase in SonyPcRemote.connectPhases.take(2)) {
                if (!askConnect(phase)) return failedHandshake("0x9201 ${phase[0]}")
            }
            // Its outcome is not checked: a missing or unreadable 0x9202 answer does not stop the
            // handshake.
            askExtInfo()
            if (!askConnect(SonyPcRemote.connectPhases[2])) return failedHandshake("0x9201 3")
            // Any table ends the handshake well, even one that is not whole.
            val table = readTable() ?: return failedHandshake("0x9209")
            handshakeDone = true
            transportFailures = 0
            reading = reading.copy(pcRemote = true, handshakeFailed = false)
            // lastWaiting is taken only from a whole table.
            if (table.whole) lastWaiting = waitingIn(table)
            // The result is ignored. The handshake succeeds even when the destination leaves
            // nothing to pull.
            judgeSave(table)
            host.log("sony: handshake done in ${clock() - t0} ms")
            host.publish(reading)
            return true
        } catch (e: PtpException) {
            return failedHandshake(e.message ?: "an error")
        }
    }

    @Throws(PtpException::class)
    private fun askConnect(
        phase: List<Long>,
    ): Boolean {
        val r = send(0x9201, phase, "SONY SDIO_Connect ${phase[0]}")
        // A non-ok answer is logged and returned as false, not thrown.
        if (!r.ok) host.log("sony: 0x9201 (${phase[0]},0,0) answered ${Ptp.describeResponse(r.responseCode)}")
        return r.ok
    }

    /** 0x9202, tried with each parameter list in turn. Best-effort
     *  evidence only — the handshake does not require this answer. */
    private fun askExtInfo() {
        var silent = 0
        for (shape in SonyPcRemote.extInfoShapes) {
            var tries = 0
            // A non-ok or empty answer is retried on the same list up to EXT_TRIES_PER_SHAPE
            // times, RETRY_PAUSE_MILLIS apart.
            while (tries < EXT_TRIES_PER_SHAPE) {
                tries++
                val r = try {
                    send(0x9202, shape, "SONY GetExtDeviceInfo")
                } catch (e: PtpException) {
                    // silent counts lists that threw, across all lists. One throw moves on to the
                    // next list, and the second ends 0x9202 altogether.
                    silent++
                    host.log("sony: 0x9202 ${SonyPcRemote.shapeText(shape)} gave no answer (${e.message})")
                    if (silent >= 2) return
                    break
                }
                val data = r.data
                if (r.ok && data != null && data.isNotEmpty()) {
                    val info = SonyPcRemote.parseExtDeviceInfo(data)
                    host.log("sony: 0x9202 ${SonyPcRemote.shapeText(shape)} -> ${data.size} bytes" +
                        (info?.let { ", version ${NikonExperiments.hex(it.version)}, ${it.propertyCodes.size} properties" } ?: ", not understood"))
                    return
                }
                sleep(RETRY_PAUSE_MILLIS)
            }
        }
        host.log("sony: 0x9202 gave no data on any list, going on without it")
    }

    private fun failedHandshake(why: String): Boolean {
        host.log("sony: handshake failed at $why")
        // pcRemote stays true: the camera still offers the operations, only the sequence failed.
        reading = reading.copy(pcRemote = true, handshakeFailed = true)
        host.publish(reading)
        return false
    }

    /** One tick. The caller calls this again while it wants to keep
     *  waiting. Up to MAX_HANDSHAKE_TRIES handshakes are tried, at least
     *  HANDSHAKE_RETRY_MILLIS apart. */
    @Throws(InterruptedException::class)
    fun poll() {
        try {
            if (!handshakeDone) {
                // After the last allowed handshake, poll returns at once on every call and no
                // longer tries to connect.
                if (handshakeTries >= MAX_HANDSHAKE_TRIES) return
                // Between tries the interrupt read paces the loop by up to EVENT_WAIT_MILLIS;
                // whatever it returns is ignored.
                if (handshakeTries > 0 && clock() - lastHandshakeAt < HANDSHAKE_RETRY_MILLIS) {
                    host.readInterrupt(EVENT_WAIT_MILLIS.toInt())
                    return
                }
                if (!connect()) return
            }

            // Events first: an ObjectAdded names the arrival best, and a short
            // read keeps the whole thing non-blocking.
            val event = host.readInterrupt(EVENT_WAIT_MILLIS.toInt())
            // One interrupt read can carry several events. Any ObjectAdded among them starts a
            // pass at once.
            val eventArrived = event != null && SonyPcRemote.splitInterruptEvents(event, event.size)
                .any { it.code == EVENT_OBJECT_ADDED }
            if (eventArrived) host.log("sony: event 0xC201 ObjectAdded, looking now")

            // Without an event, a pass at 10_000 ms blocks another until 11_000 ms.
            if (eventArrived || clock() - lastPassAt >= PASS_EVERY_MILLIS) pass()
        } catch (e: PtpException) {
            noteFailure("poll", e)
        }
    }

    // --- the polling, which is the whole transport ---

    /** The camera did not answer, and it is spoken to over a cable. Three
     *  in a row says the cable or the camera has gone away. One does not. */
    private fun noteFailure(
        what: String,
        e: Exception,
    ) {
        transportFailures += 1
        host.log("sony: $what failed ($transportFailures in a row): ${e.message}")
        // linkLost is never cleared in this class.
        if (transportFailures >= FAILURES_BEFORE_LINK_LOST) linkLost = true
    }

    /** A GetObject that stalled or errored. Two in a row mark the link as
     *  lost, so it is rebuilt. */
    private fun noteDownloadFailure() {
        downloadFailures += 1
        if (downloadFailures >= DOWNLOAD_FAILURES_BEFORE_LINK_LOST) {
            linkLost = true
        }
    }

    @Throws(PtpException::class)
    private fun readTable(): SonyPcRemote.PropertyTable? {
        val t0 = clock()
        val r = send(0x9209, emptyList(), "SONY GetAllExtDevicePropInfo")
        val data = r.data
        if (!r.ok || data == null) {
            host.log("sony: 0x9209 answered ${Ptp.describeResponse(r.responseCode)} with no table")
            return null
        }
        val table = SonyPcRemote.parsePropertyTable(data)
        host.log(
            "sony: 0x9209 -> ${data.size} bytes in ${clock() - t0} ms, " +
                "${table.properties.size} of ${table.declaredCount} properties, " +
                if (table.whole) "whole" else "NOT whole (${table.problem ?: "unused bytes"})",
        )
        return table
    }

    /** Read where the camera is saving (0xD222), and say so once.
     *
     *  PC+Camera (0x11) and PC Only (0x01) let shots be taken; anything
     *  else does not.
     *
     *  A table that is not whole is a failed read, never a Camera Only
     *  reading. Three such reads in a row before declaring the destination
     *  unreadable: one parse miss is not proof.
     */
    private fun judgeSave(table: SonyPcRemote.PropertyTable): Boolean {
        val prop = table.find(0xD222)
        // A value outside 0..0xFFFF in a whole table is treated like a missing property, which
        // makes it UNREADABLE.
        val value = prop?.number?.takeIf { it in 0..0xFFFF }?.toInt()

        val read = when {
            // A partial table yields no reading at all, which feeds the streak below instead of
            // changing the shown destination.
            !table.whole -> null
            prop == null || value == null -> SonySave.UNREADABLE
            value == 0x11 -> SonySave.PC_CAMERA
            value == 0x01 -> SonySave.PC_ONLY
            else -> SonySave.OTHER
        }
        if (read == null) {
            // From the third partial table in a row on, every further one keeps it UNREADABLE;
            // setSave publishes only the first change.
            if (++unreadableStreak >= 3) setSave(SonySave.UNREADABLE)
            return false
        }
        unreadableStreak = 0
        setSave(read)
        if (!saveLogged) {
            saveLogged = true
            val note = when (read) {
                SonySave.PC_CAMERA -> " (PC+Camera)"
                SonySave.PC_ONLY -> " (PC Only)"
                SonySave.OTHER -> value?.let {
                    // 0x10 is reported as Camera Only; any other value is reported only as not
                    // PC+Camera.
                    if (it == 0x10) " (Camera Only)" else " (not PC+Camera)"
                } ?: " (not PC+Camera)"
                else -> ""
            }
            host.log("sony: save destination reads ${value?.let { "0x%04X".format(it) } ?: "nothing"}$note")
        }
        // PC+Camera and PC Only both send the shots over the cable; any
        // other destination leaves nothing to pull.
        return read == SonySave.PC_CAMERA || read == SonySave.PC_ONLY
    }

    private fun setSave(read: SonySave) {
        if (reading.save != read) {
            reading = reading.copy(save = read)
            host.publish(reading)
        }
    }

    private fun waitingIn(
        table: SonyPcRemote.PropertyTable,
    ): Int {
        val value = table.find(0xD215)?.number
        // A missing 0xD215 counts as nothing waiting.
        return if (value == null) 0 else SonyPcRemote.waitingCount(value)
    }

    /** What is waiting on the camera, and take it while it is there.
     *
     *  The camera can offer the shot it just gave again, so a pass stops on
     *  a repeat and takes at most MAX_OBJECTS_PER_PASS objects; the next
     *  pass counts again and takes the rest. */
    @Throws(PtpException::class, InterruptedException::class)
    private fun pass() {
        // Taken at the start, so a long pass does not push the next one back by its own length.
        lastPassAt = clock()
        // Judges drops marked by earlier passes before this pass adds any.
        graceForRawOnly()
        var taken = 0
        var jpegs = 0
        var dropped = 0

        @Suppress("LoopWithTooManyJumpStatements")
        while (true) {
            if (host.cancelled()) return
            // A missing table is counted as a transport failure. Any table, whole or not, resets
            // the count on the next line.
            val table = readTable() ?: run {
                noteFailure("0x9209", PtpException("no table"))
                return
            }
            transportFailures = 0

            if (table.whole) lastWaiting = waitingIn(table)
            // The camera can keep waiting shots to itself. Nothing may be
            // transferred in that state, so the normal table read is also a
            // safety gate before GetObjectInfo/GetObject.
            if (!judgeSave(table)) return

            // judgeSave has returned true, so this table is whole and agrees with lastWaiting.
            val waiting = waitingIn(table)
            // With the queue empty, a later shot with the same name, format and size is no longer
            // taken for a repeat.
            if (waiting == 0) {
                lastObjectKey = null
                setLeftOnCamera(null)
                break
            }

            // The bound that ends the loop even when it keeps being offered
            // shots.
            if (taken >= MAX_OBJECTS_PER_PASS) {
                host.log("sony: ${MAX_OBJECTS_PER_PASS} objects taken in one pass, the rest wait for the next")
                break
            }
            // Checked before GetObjectInfo, so nothing is requested when nothing can receive it.
            if (!host.canDeliver()) {
                host.log("sony: $waiting shot(s) waiting but nothing is ready to receive them, leaving them on the camera")
                setLeftOnCamera(SonyCopy.REASON_NOT_READY)
                return
            }

            val info = askObjectInfo() ?: return
            // The same name, format and size twice in a row ends the pass.
            val key = "${info.name}/${info.format}/${info.compressedSize}"
            // lastObjectKey outlives the pass and is cleared only when nothing is waiting, so a
            // repeat offered at the start of the next pass stops that pass too.
            if (key == lastObjectKey) {
                host.log("sony: the camera offered ${info.name} again after it was taken, stopping this pass")
                return
            }

            val wanted = wantsBytes(info)

            // Does the picture fit, decided before any bulk byte moves. A
            // picture that will not fit is left on the camera, and the pass
            // stops there rather than try the next one.
            val needed = SonyPcRemote.spaceNeededFor(info.compressedSize)
            // Free space is checked only for shots that will be kept, because discarded bytes are
            // not stored. When free space cannot be read, the download goes ahead.
            if (wanted) {
                val free = host.freeBytes()
                if (free != null && free < needed) {
                    host.log("sony: ${info.name} needs $needed bytes free and the phone has $free, leaving it on the camera")
                    setLeftOnCamera(SonyCopy.REASON_NO_SPACE)
                    return
                }
            }

            if (host.cancelled()) return
            val t0 = clock()
            val result = try {
                send(
                    0x1009,
                    listOf(0xFFFFC001L),
                    "SONY GetObject",
                    allowDownload = true,
                    firstReadTimeoutMs = GET_OBJECT_FIRST_READ_MS,
                    discard = !wanted,
                )
            } catch (e: PtpRefusedException) {
                // A read refused by the gate rebuilds the link at once, without the two-failure
                // count.
                host.log("sony: GetObject ${info.name} refused by the reader (${e.message}), rebuilding the link")
                linkLost = true
                return
            } catch (e: PtpException) {
                host.log("sony: GetObject ${info.name} stalled or failed after ${clock() - t0} ms: ${e.message}")
                // Both a false answer and a throw from clearHalt are logged as false. Neither ends
                // the poll.
                val cleared = runCatching { session.clearHalt() }.getOrDefault(false)
                host.log("sony: cleared the endpoint after the failed download: $cleared")
                noteDownloadFailure()
                return
            }

            // A non-ok answer counts toward DOWNLOAD_FAILURES_BEFORE_LINK_LOST, so two in a row
            // set linkLost.
            if (!result.ok) {
                // Said out loud rather than looped on.
                host.log("sony: GetObject ${info.name} answered ${Ptp.describeResponse(result.responseCode)}, the queue is unchanged")
                noteDownloadFailure()
                return
            }
            val secs = clock() - t0

            // A discarded read is checked only against a size the camera stated; with a stated
            // size of 0 any length is accepted.
            if (!wanted && info.compressedSize > 0L && result.discardedBytes != info.compressedSize) {
                host.log(
                    "sony: ${info.name} arrived as ${result.discardedBytes} bytes but the camera said " +
                        "${info.compressedSize}, counted as a failed download",
                )
                noteDownloadFailure()
                return
            }
            // A completed GetObject resets both failure counts before its content is judged, so
            // drops and rejections below do not count toward a lost link.
            transportFailures = 0
            downloadFailures = 0
            taken += 1
            // The key is recorded for every completed read, whether the shot is then delivered,
            // dropped or rejected below.
            lastObjectKey = key
            setLeftOnCamera(null)

            if (!wanted) {
                // What came back was read and dropped rather than kept. If its
                // first bytes say JPEG, a photograph was lost that way and is
                // counted as not saved.
                val head = result.discardedHead
                // FF D8 FF is how a JPEG file starts.
                val stillAJpeg = head != null && head.size >= 3 &&
                    head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() && head[2] == 0xFF.toByte()
                if (stillAJpeg) {
                    host.log("sony: LOST ${info.name}, format ${NikonExperiments.hex(info.format)}, looks like a JPEG by its first bytes but was read and dropped; it is still on the card")
                    // A discarded read that turns out to be a JPEG counts as not saved and not as
                    // a RAW drop.
                    loseOne(info.name)
                } else if (info.format != 0xB110) {
                    host.log(
                        "sony: dropped ${SonyPcRemote.formatName(info.format)} " +
                            "${info.name}, ${info.compressedSize} bytes " +
                            "(${result.discardedBytes} read, not wanted) in ${secs} ms",
                    )
                    rawDropCount += 1
                    dropped += 1
                    continue
                } else {
                    host.log("sony: dropped HEIF ${info.name}, ${info.compressedSize} bytes, the camera is set to HEIF")
                    if (!reading.heifDropped) {
                        reading = reading.copy(heifDropped = true)
                        host.publish(reading)
                    }
                }
                continue
            }

            // Missing data becomes empty, which fails the JPEG test and is dropped as a non-JPEG.
            val bytes = result.data ?: ByteArray(0)
            val isJpeg = bytes.size >= 3 && bytes[0] == 0xFF.toByte() &&
                bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte()
            if (!isJpeg) {
                // Never save the bytes under a name saying JPEG.
                host.log(
                    "sony: dropped ${info.name}, ${bytes.size} bytes, format " +
                        "${NikonExperiments.hex(info.format)}, not a JPEG, in ${secs} ms",
                )
                rawDropCount += 1
                dropped += 1
                continue
            }
            // A length that differs from the stated size marks the reading incomplete but is
            // neither a failed download nor a not-saved shot.
            if (info.compressedSize > 0L && bytes.size.toLong() != info.compressedSize) {
                host.log("sony: ${info.name} arrived as ${bytes.size} bytes but the camera said ${info.compressedSize}, not used (it is still on the card)")
                reading = reading.copy(incomplete = true)
                host.publish(reading)
                continue
            }
            // For example, an 80_000-byte JPEG is taken for a thumbnail and left unused.
            if (bytes.size < MIN_REAL_JPEG_BYTES) {
                // A thumbnail or proxy fetched instead of the photograph
                // itself.
                host.log("sony: ${info.name} is only ${bytes.size} bytes, too small to be the real photograph, not used (it is still on the card)")
                reading = reading.copy(incomplete = true)
                host.publish(reading)
                continue
            }

            if (host.alreadyImported(info.name, bytes.size.toLong())) {
                host.log("sony: ${info.name} (${bytes.size} bytes) is already imported or on its way in, not handed over twice")
                continue
            }
            // deliver may throw InterruptedException, which leaves poll uncaught.
            var ok = host.deliver(info.name, bytes)
            // If the app was momentarily unresponsive, give it one short
            // retry before leaving the file on the camera.
            if (!ok) {
                host.log("sony: ${info.name} was NOT taken by the app, trying once more")
                sleep(HANDOVER_RETRY_MILLIS)
                ok = host.deliver(info.name, bytes)
            }
            host.log(
                "sony: JPEG ${info.name}, ${bytes.size} bytes in ${secs} ms, " +
                    if (ok) "handed to the app" else "NOT taken by the app",
            )
            if (ok) {
                jpegs += 1
                jpegCount += 1
                // A delivered JPEG stops the RAW-only clock.
                rawDroppedAt = null
                // One delivered JPEG clears the RAW-only, incomplete and HEIF flags together.
                if (!reading.jpegArrived || reading.rawOnly || reading.incomplete || reading.heifDropped) {
                    reading = reading.copy(jpegArrived = true, rawOnly = false, incomplete = false, heifDropped = false)
                    host.publish(reading)
                }
            } else {
                // Still on the card, so the picture is not lost, only late;
                // it is counted as not saved.
                host.log("sony: LOST ${info.name}, it could not be kept on the phone and is still on the card")
                loseOne(info.name)
            }
        }

        // RAW files were dropped and no JPEG came this pass: start the
        // RAW-only clock if it is not running.
        if (jpegs == 0 && dropped > 0) {
            val marked = rawDroppedAt
            rawDroppedAt = marked ?: clock()
        }
    }

    /** A shot was read but not kept on the phone; it is still on the card.
     *  It is counted, and the host is told its name. */
    private fun loseOne(name: String) {
        reading = reading.copy(notSaved = reading.notSaved + 1)
        host.publish(reading)
        host.noteNotSaved(name)
    }

    private fun setLeftOnCamera(reason: String?) {
        if (reading.leftOnCamera != reason) {
            reading = reading.copy(leftOnCamera = reason)
            host.publish(reading)
        }
    }

    /** Clear the not-saved and queue-left counts. */
    fun dismissProblems() {
        // Only the two counts are reset; rawOnly, incomplete and the other flags stay as they are.
        if (reading.notSaved != 0 || reading.queueLeft != 0) {
            reading = reading.copy(
                notSaved = 0,
                queueLeft = 0,
            )
            host.publish(reading)
        }
    }

    /** RAW files keep appearing and no JPEG does, so the camera is on RAW
     *  only. After RAW_ONLY_GRACE_MILLIS of that, say so. */
    private fun graceForRawOnly() {
        val marked = rawDroppedAt ?: return
        if (clock() - marked >= RAW_ONLY_GRACE_MILLIS) {
            // Logged and published once while rawOnly stays set.
            if (!reading.rawOnly) {
                reading = reading.copy(rawOnly = true)
                host.publish(reading)
                host.log("sony: RAW files were dropped and no JPEG followed, the " +
                    "camera looks to be on RAW only")
            }
        }
    }

    /** Describe the shot the camera has waiting. Up to three tries. */
    private fun askObjectInfo(): SonyPcRemote.FullObjectInfo? {
        // Only non-ok answers are retried. A throw, or data that cannot be parsed, ends at once
        // and returns null.
        repeat(3) { i ->
            val r = try {
                send(0x1008, listOf(0xFFFFC001L), "SONY GetObjectInfo")
            } catch (e: PtpException) {
                // A thrown GetObjectInfo counts toward FAILURES_BEFORE_LINK_LOST.
                noteFailure("GetObjectInfo", e)
                return null
            }
            val data = r.data
            if (r.ok && data != null) {
                val info = SonyPcRemote.parseObjectInfo(data)
                if (info != null) {
                    host.log("sony: waiting shot ${info.name}, ${SonyPcRemote.formatName(info.format)} (${NikonExperiments.hex(info.format)}), ${info.compressedSize} bytes")
                    return info
                }
                host.log("sony: the waiting shot's description was not understood (${data.size} bytes)")
                return null
            }
            host.log("sony: GetObjectInfo answered ${Ptp.describeResponse(r.responseCode)} (try ${i + 1} of 3)")
            sleep(HANDOVER_RETRY_MILLIS)
        }
        return null
    }

    /** True: keep the bytes. False: read them and drop them. */
    private fun wantsBytes(
        info: SonyPcRemote.FullObjectInfo,
    ): Boolean =
        when (info.format) {
            // JPEG, kept up to 64 MB.
            0x3801 -> info.compressedSize <= 64L * 1024 * 1024
            // 0xB101 and HEIF (0xB110) are read past rather than kept.
            0xB101, 0xB110 -> false
            else -> info.compressedSize in 1L..UNKNOWN_FORMAT_KEEP_LIMIT
        }

}
