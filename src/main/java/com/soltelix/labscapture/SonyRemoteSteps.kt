package com.soltelix.labscapture

/**
 * The Sony remote-control steps.
 *
 * "Start remote connection" runs one fixed sequence:
 *
 *   1. 0x9201 (1,0,0)
 *   2. 0x9201 (2,0,0)
 *   3. SDIO_GetExtDeviceInfo (0x9202), the shapes of SonyPcRemote.extInfoShapes tried
 *      in order, up to 20 tries each and no more asks once 15 seconds have passed. The
 *      first reply with data wins and its raw bytes are kept. A second unanswered ask
 *      stops the sequence; if no reply ever carries data, the sequence goes on without it.
 *   4. 0x9201 (3,0,0)
 *   5. SDIO_GetAllExtDevicePropInfo (0x9209) once: the property table, its raw bytes kept.
 *
 * The other steps watch the property table and the interrupt events, look at a shot
 * waiting in the camera, or download it. Note lines show what the phone sent (op,
 * parameters, the bytes on the wire) and what came back (response, parameters, data).
 * The save destination 0xD222 is read, never written.
 */
class SonyRemoteSteps(
    private val ch: ExperimentChannel,
    private val out: Output,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Plain sleep — Thread.sleep throws InterruptedException when cancelled. */
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val cancelled: () -> Boolean = { false },
    /** Millis since the shutter stamp was tapped; null = no stamp, negative = not tapped yet. */
    private val sinceShutterStamp: () -> Long? = { null },
) {

    /** Where the steps write their notes, their status and the files they save. */
    interface Output {
        fun current(): SonyRemoteStatus
        fun update(change: (SonyRemoteStatus) -> SonyRemoteStatus)

        /** One log line under the step id. */
        fun note(step: String, line: String)

        /** Saves a raw reply and returns the file name. */
        fun saveReply(label: String, bytes: ByteArray): String

        /**
         * Bytes of free space where the app keeps its files, or null when unknown.
         * Asked to decide whether a shot will fit before it is taken off the camera.
         */
        fun freeBytes(): Long?

        /**
         * Saves a shot taken off the camera and returns the file name. Throws when
         * the shot could not be saved.
         */
        fun saveShot(label: String, extension: String, bytes: ByteArray): String

        /** Seconds left in the watch, or 0 when the watch ends. */
        fun secondsLeft(seconds: Int)
    }

    /**
     * Result of the connection sequence: which 0x9202 shape answered with data,
     * after how many tries and how long, plus the property table read by the
     * closing 0x9209 call. Null when the matching call gave nothing.
     */
    class HandshakeOutcome(
        val extInfoShape: List<Long>?,
        val extInfoTries: Int,
        /** Millis from the start of the sequence to the first data-bearing 0x9202 reply. */
        val millisToFirstExtInfo: Long?,
        val table: SonyPcRemote.PropertyTable?,
    )

    /** Tap "Start remote connection": the fixed sequence described above. */
    fun handshake(): HandshakeOutcome {
        /**
         * The wedge is checked before cancellation, so a wedged connection is reported even for a
         * cancelled tap. Neither exit sends anything or marks the handshake as run.
         */
        if (wedgedBefore(STEP_HANDSHAKE)) return HandshakeOutcome(null, 0, null, null)
        if (leftBefore(STEP_HANDSHAKE)) return HandshakeOutcome(null, 0, null, null)
        val t0 = clock()
        ch.holdLoop()
        note(
            STEP_HANDSHAKE,
            "started. Sony's remote connect sequence, one fixed list: 0x9201 (1,0,0), " +
                "0x9201 (2,0,0), 0x9202 (0x012C, else 0x012C with 0x0001, else 0x00C8), " +
                "0x9201 (3,0,0), 0x9209 once. Normal photo import is paused until you " +
                "tap Back to normal or leave this screen.",
        )
        try {
            // The || return form returns only when connect() gives false, meaning no answer or a
            // refusal. connect() has already noted why.
            connect(STEP_HANDSHAKE, t0, SonyPcRemote.connectPhases[0]) ||
                return HandshakeOutcome(null, 0, null, null)
            if (cancelled()) return stopped(STEP_HANDSHAKE, t0, "cancelled", null, null)
            connect(STEP_HANDSHAKE, t0, SonyPcRemote.connectPhases[1]) ||
                return HandshakeOutcome(null, 0, null, null)
            if (cancelled()) return stopped(STEP_HANDSHAKE, t0, "cancelled", null, null)

            // SDIO_GetExtDeviceInfo: the first shape to return data stops the asking.
            val ext = askExtInfo(STEP_HANDSHAKE, t0)
            // stop is set only on cancel, refusal or the second unanswered ask. In those cases
            // 0x9201 (3,0,0) and 0x9209 are never sent, and no table is reported.
            if (ext.stop) return HandshakeOutcome(ext.shape, ext.tries, ext.millis, null)
            // The raw bytes are saved before parsing, so they survive even when parseExtDeviceInfo
            // returns null.
            ext.data?.let { data ->
                keepRaw(STEP_HANDSHAKE, "9202", data, "0x9202")
                val device = SonyPcRemote.parseExtDeviceInfo(data)
                if (device == null) {
                    note(
                        STEP_HANDSHAKE,
                        "0x9202 reply not understood (" + data.size + " bytes). " +
                            "The raw bytes are above and in the saved file.",
                    )
                } else {
                    for (line in SonyPcRemote.extDeviceInfoLines(device)) note(STEP_HANDSHAKE, line)
                    out.update { it.withExtInfo(device) }
                }
            }
            if (cancelled()) return stopped(STEP_HANDSHAKE, t0, "cancelled", ext, null)

            connect(STEP_HANDSHAKE, t0, SonyPcRemote.connectPhases[2]) ||
                return HandshakeOutcome(ext.shape, ext.tries, ext.millis, null)
            if (cancelled()) return stopped(STEP_HANDSHAKE, t0, "cancelled", ext, null)

            // The closing step: the property table.
            val read = readTable(STEP_HANDSHAKE, t0, quiet = false)
            // read.stop is true only for a refused 0x9209. A missing answer or bad reply lands in
            // the else branch below as withReadFailed.
            if (read.stop) return HandshakeOutcome(ext.shape, ext.tries, ext.millis, null)
            read.raw?.let { keepRaw(STEP_HANDSHAKE, "9209", it, "0x9209") }
            val table = read.table
            // This stamp is taken after the read returns and becomes the table's age in the
            // status.
            val now = clock()
            if (table != null) {
                noteTable(STEP_HANDSHAKE, table)
                out.update { it.withTable(table, now) }
            } else {
                out.update { it.withReadFailed(now) }
            }
            note(
                STEP_HANDSHAKE,
                "done in " + (clock() - t0) + " ms. Normal photo import stays paused " +
                    "until you tap Back to normal or leave this screen.",
            )
            return HandshakeOutcome(ext.shape, ext.tries, ext.millis, table)
        } finally {
            // The finally runs on every exit from the try, including the early returns and an
            // InterruptedException thrown by sleep. It does not run for the wedged or cancelled
            // exits above, which send nothing.
            out.update { it.withHandshakeRan() }
        }
    }

    // A null ext, meaning cancelled before 0x9202, gives 0 tries and no shape.
    private fun outcome(ext: ExtResult?, table: SonyPcRemote.PropertyTable?): HandshakeOutcome =
        HandshakeOutcome(ext?.shape, ext?.tries ?: 0, ext?.millis, table)

    private fun stopped(
        step: String,
        t0: Long,
        reason: String,
        ext: ExtResult?,
        table: SonyPcRemote.PropertyTable?,
    ): HandshakeOutcome {
        note(step, "stopped (" + reason + ") after " + (clock() - t0) + " ms.")
        return outcome(ext, table)
    }

    /** One 0x9201 connect call. False means the sequence must not continue. */
    private fun connect(step: String, t0: Long, params: List<Long>): Boolean =
        when (val a = ask(step, t0, 0x9201, params, "SONY-EXP SDIO_Connect " + params[0])) {
            is Answer.Got -> {
                // Documented reply: 8 zero bytes. Written down when a reply differs.
                val data = a.result.data
                // A null data means no data phase at all, and that is not noted. Only a data phase
                // that is not exactly 8 zero bytes gets the note.
                if (data != null &&
                    (data.size != 8 || data.any { it != 0.toByte() })
                ) {
                    note(
                        step,
                        "this 0x9201 reply differs from the documented 8 zero bytes, " +
                            "which is worth knowing.",
                    )
                }
                true
            }
            is Answer.None -> {
                note(
                    step,
                    "stopped: the camera did not answer 0x9201 (" + params[0] +
                        ",0,0), so the rest of the sequence was not sent.",
                )
                false
            }
            is Answer.Refused -> false
        }

    private class ExtResult(
        val shape: List<Long>?,
        val tries: Int,
        val millis: Long?,
        val data: ByteArray?,
        val stop: Boolean,
    )

    /**
     * SDIO_GetExtDeviceInfo, the shapes tried in order, up to 20 tries each; the
     * first reply with data wins. An unanswered ask ends that shape, a second
     * unanswered ask stops the whole sequence. Replies without data are counted
     * and listed when a shape is given up. Once 15 seconds have passed since the
     * tap no more 0x9202 asks are sent, and the notes say so.
     */
    private fun askExtInfo(step: String, t0: Long): ExtResult {
        val perShape = 20
        /**
         * The silent streak is counted across all shapes and is never reset by a reply. The first
         * unanswered ask moves on to the next shape, and the second, on any shape, ends the whole
         * sequence.
         */
        var silentStreak = 0
        var totalTries = 0
        var outOfTime = false
        val shapesTried = ArrayList<List<Long>>()
        for (shape in SonyPcRemote.extInfoShapes) {
            val label = "0x9202 " + SonyPcRemote.shapeText(shape)
            val kinds = LinkedHashMap<String, Int>()
            var tries = 0
            while (tries < perShape) {
                if (cancelled()) {
                    note(step, "stopped (cancelled) after " + (clock() - t0) + " ms.")
                    return ExtResult(null, tries, null, null, true)
                }
                // The 15 seconds are measured from t0, the tap, so time spent on the two 0x9201
                // calls counts too. The check comes before each ask, so an ask already sent is
                // never cut short.
                if (clock() - t0 >= 15_000) {
                    outOfTime = true
                    break
                }
                tries++
                totalTries++
                if (tries == 1) shapesTried.add(shape)
                when (val a =
                    ask(step, t0, 0x9202, shape, "SONY-EXP SDIO_GetExtDeviceInfo")) {
                    is Answer.Got -> {
                        val data = a.result.data
                        // Only an OK response with at least one data byte wins. An OK with an
                        // empty or absent data phase counts as "no data" and the asking goes on.
                        if (a.result.ok && data != null && data.isNotEmpty()) {
                            // Time from the tap to the first reply with data.
                            val millis = clock() - t0
                            // The count excludes the first try. For example, tries = 3 gives "2
                            // retries" and tries = 2 gives "1 retry".
                            val retries = "" + (tries - 1) + " " + (if (tries - 1 == 1) "retry" else "retries")
                            note(
                                step,
                                "$label: answered with data on try $tries of $perShape ($retries)",
                            )
                            note(
                                step,
                                "time to the first non-empty 0x9202 reply: " + millis +
                                    " ms after the tap, " + retries,
                            )
                            return ExtResult(shape, tries, millis, data, false)
                        }
                        val kind = if (!a.result.ok) {
                            "an error (" + responseWords(a.result.responseCode) + ")"
                        } else {
                            "no data"
                        }
                        kinds[kind] = (kinds[kind] ?: 0) + 1
                        note(step, "$label: try $tries of $perShape got $kind")
                        // No pause follows the 20th try, because the next step is the next shape
                        // or the summary.
                        if (tries < perShape) sleep(RETRY_PAUSE_MILLIS)
                    }
                    is Answer.None -> {
                        silentStreak++
                        kinds["no answer at all"] = (kinds["no answer at all"] ?: 0) + 1
                        note(step, "$label: try $tries of $perShape got no answer at all")
                        if (silentStreak >= 2) {
                            note(
                                step,
                                "$label: gave up after $tries " + (if (tries == 1) "try" else "tries") +
                                    " (" + replyTally(kinds) + ")",
                            )
                            note(
                                step,
                                "stopped: the camera did not answer 0x9202 " + silentStreak +
                                    " times, so the rest of the sequence was not sent.",
                            )
                            return ExtResult(null, 0, null, null, true)
                        }
                        // The first unanswered ask ends only this shape. The outer loop then goes
                        // on to the next shape in SonyPcRemote.extInfoShapes.
                        break
                    }
                    is Answer.Refused -> return ExtResult(null, tries, null, null, true)
                }
            }
            if (tries > 0) {
                note(
                    step,
                    "$label: gave up after $tries " + (if (tries == 1) "try" else "tries") +
                        " (" + replyTally(kinds) + ")",
                )
            }
            if (outOfTime) {
                note(
                    step,
                    "no more 0x9202 asks were sent: 15 seconds had passed since the tap " +
                        "(" + totalTries + " asks, " + (clock() - t0) + " ms).",
                )
                // Running out of time leaves the shape loop but still falls through to the "never
                // answered with data" note below. The sequence then goes on with stop = false.
                break
            }
        }
        /**
         * "no list" covers both an empty extInfoShapes and the 15 seconds passing before the first
         * ask.
         */
        val tried = if (shapesTried.isEmpty()) {
            "no list"
        } else {
            shapesTried.joinToString(", ") { SonyPcRemote.shapeText(it) }
        }
        note(
            step,
            "0x9202 never answered with data (tried " + tried + ", " + totalTries +
                " asks in all, " + (clock() - t0) + " ms after the tap). The sequence goes " +
                "on without it.",
        )
        /**
         * Here stop = false, so handshake() goes on to 0x9201 (3,0,0) and 0x9209 without ext-info.
         * tries is reported as 0 and shape as null.
         */
        return ExtResult(null, 0, null, null, false)
    }

    private fun replyTally(kinds: Map<String, Int>): String =
        kinds.entries.joinToString(", ") { it.value.toString() + " x " + it.key }

    /**
     * The read-only watch: for the given number of seconds the property table is
     * polled about once a second and the interrupt events are listed. Nothing on
     * the camera is changed — 0xD222 (save destination) in particular is only read.
     */
    fun watch(seconds: Int) {
        if (wedgedBefore(STEP_WATCH) || leftBefore(STEP_WATCH)) return
        val t0 = clock()
        ch.holdLoop()
        // A "save to computer only" camera can NOT be watched safely: a shot
        // taken mid-watch may exist only in the camera's memory, and this watch
        // downloads nothing. Known from the current status, else the first table
        // read in the watch warns.
        val pcOnlyKnown = SonyPcRemote.savesToComputerOnly(out.current())
        note(
            STEP_WATCH,
            "started, " + seconds + " seconds. Normal photo import is paused meanwhile. " +
                "Reading the camera's property table (0x9209) about once a second and " +
                "listening to its events. " +
                if (pcOnlyKnown) {
                    "The camera is set to save to the computer only (0xD222 is 0x0001), " +
                        "so a shot taken now would exist only in the camera's memory and this " +
                        "watch can not download it. Do NOT take a photo. Tap Stop the watch to end this."
                } else {
                    "Take a photo with the camera's shutter now, and tap " +
                        "\"I pressed the shutter now\" at the same moment if you want the timing. " +
                        "Test shots only. Download a waiting shot before you press Back to " +
                        "normal or Done, or it is lost."
                },
        )
        // 1000L makes the product a Long, so a large seconds value cannot overflow Int.
        val end = t0 + seconds * 1000L
        var nextPoll = t0 // first iteration polls at once
        var lastReportedSeconds = -1
        val tally = Watcher(STEP_WATCH, t0, pcOnlyKnown)
        var reason: String? = null // a reason stops the whole watch; none means it ran to its end
        try {
            while (true) {
                if (cancelled()) {
                    reason = "cancelled"
                    break
                }
                val now = clock()
                if (now >= end) break

                // This is ceiling division, so the countdown shows 3 while 2001 to 3000 ms remain.
                // It reaches 0 only at the end.
                val left = ((end - now + 999) / 1000).toInt()
                // out.secondsLeft is called only when the whole-second value changes, not on every
                // loop pass.
                if (left != lastReportedSeconds) {
                    lastReportedSeconds = left
                    out.secondsLeft(left)
                }

                // Read the table once per poll interval; the interrupt read BETWEEN polls.
                if (now >= nextPoll) {
                    val alive = tally.poll()
                    // The poll schedule advances by POLL_MILLIS from the planned time, not the
                    // actual one. If the poll itself overran, the next poll is moved to now so
                    // missed polls are not fired back to back. Example: a poll planned for t0+1000
                    // that finishes at t0+2500 would give nextPoll = t0+2000, which becomes
                    // t0+2500.
                    nextPoll += POLL_MILLIS
                    val afterWork = clock()
                    if (nextPoll < afterWork) nextPoll = afterWork
                    if (!alive) {
                        reason = tally.stopReason
                        break
                    }
                }
                val readStart = clock()
                // The interrupt read waits at most INTERRUPT_READ_MILLIS (100 ms). That wait is
                // the loop's time grain between table polls.
                val event = ch.readInterrupt(INTERRUPT_READ_MILLIS)
                if (event != null) {
                    tally.events(event)
                } else if (clock() - readStart < 20) {
                    // An interrupt read that comes back at once must not spin the loop.
                    sleep(50)
                }
            }
        } finally {
            // The countdown is reset to 0 on every exit, including an exception. The summary below
            // runs only on a normal exit from the loop.
            out.secondsLeft(0)
        }
        tally.summary(reason, clock() - t0)
    }

    /**
     * Looks at the shot already waiting in the camera, without moving it:
     * reads 0xD215 in the property table and, only while it says something is
     * waiting, asks GetObjectInfo (op 0x1008) for the waiting handle 0xFFFFC001
     * and describes the shot from what the camera tells. Nothing is downloaded
     * and nothing on the camera is changed.
     */
    fun lookAtWaitingShot() {
        if (wedgedBefore(STEP_LOOK) || leftBefore(STEP_LOOK)) return
        val t0 = clock()
        ch.holdLoop()
        note(STEP_LOOK, "started. Reading the property table first to see whether a shot is waiting (0xD215).")
        // waitingShotTable() has already written the note explaining why nothing further is asked.
        waitingShotTable(STEP_LOOK, t0) ?: return
        if (cancelled()) {
            note(STEP_LOOK, "stopped (cancelled).")
            return
        }
        when (val a = ask(STEP_LOOK, t0, 0x1008, listOf(0xFFFFC001L), "SONY-EXP GetObjectInfo")) {
            is Answer.Got -> {
                val data = a.result.data
                val info = if (data != null) SonyPcRemote.parseObjectInfo(data) else null
                // A non-OK reply falls through with no note here, because ask() already noted its
                // response code.
                if (a.result.ok && info != null) {
                    for (line in SonyPcRemote.objectInfoLines(info)) note(STEP_LOOK, line)
                } else if (a.result.ok) {
                    note(
                        STEP_LOOK,
                        "the ObjectInfo reply was not understood (" + (a.result.data?.size ?: 0) +
                            " bytes). The raw bytes are above.",
                    )
                }
            }
            // Nothing more: ask() already noted the missing answer or the refusal.
            is Answer.None -> Unit
            is Answer.Refused -> Unit
        }
        // The closing note is written even after no answer or a refusal to GetObjectInfo.
        note(
            STEP_LOOK,
            "done. GetObjectInfo only describes the shot: nothing was downloaded " +
                "and nothing on the camera was changed.",
        )
    }

    /**
     * Downloads the shot waiting in the camera with GetObject and saves it on this
     * phone, without uploading or deleting the saved copy. Refuses when no shot is
     * waiting, the guard refuses, the shot is too big or the phone lacks room; a
     * warning from the guard needs the tester's confirmation. Afterwards the tester
     * is asked whether the memory card also holds the shot.
     */
    fun downloadWaitingShot(acknowledgedWarning: Boolean = false) {
        val step = STEP_DOWNLOAD
        if (wedgedBefore(step) || leftBefore(step)) return
        val t0 = clock()
        ch.holdLoop()
        note(
            step,
            "started. Reading the property table first: whether a shot is waiting " +
                "(0xD215) and where the camera saves (0xD222).",
        )
        val table = waitingShotTable(step, t0) ?: return
        note(step, watchedLineFor(0xD222, table))
        // Judged on a status rebuilt from THIS read. A warning needs the
        // deliberate second tap as confirmation.
        val guard = SonyPcRemote.downloadGuard(
            SonyRemoteStatus(handshakeRan = true, extPropertyCodes = out.current().extPropertyCodes)
                .withTable(table, clock()),
        )
        when (guard) {
            is SonyPcRemote.DownloadGuard.Refused -> {
                note(step, "refused: " + guard.reason + " Nothing was downloaded.")
                return
            }
            is SonyPcRemote.DownloadGuard.Warned -> {
                // Proceeding past a warning takes a second call with acknowledgedWarning = true.
                // The first call only notes the warning and returns.
                if (!acknowledgedWarning) {
                    note(
                        step,
                        "refused: " + guard.warning + " The download was not confirmed with " +
                            "that warning, so nothing was downloaded. Tap Download again and " +
                            "read the warning first.",
                    )
                    return
                }
                note(step, "warning, confirmed by the tester: " + guard.warning)
            }
            SonyPcRemote.DownloadGuard.Allowed -> Unit
        }
        if (cancelled()) {
            note(step, "stopped (cancelled). Nothing was downloaded.")
            return
        }

        // Judge the shot from the camera's own description.
        val info = when (val o = ask(step, t0, 0x1008, listOf(0xFFFFC001L), "SONY-EXP GetObjectInfo")) {
            is Answer.Got -> if (o.result.ok) o.result.data?.let(SonyPcRemote::parseObjectInfo) else null
            is Answer.None -> null
            is Answer.Refused -> null
        }
        if (info == null) {
            note(step, "the shot's description could not be read, so nothing was downloaded.")
            return
        }
        for (line in SonyPcRemote.objectInfoLines(info)) note(step, line)
        // The size cap of 67108864 bytes (64 MiB) is applied before the free-space check. A shot
        // above it is refused while still on the camera.
        if (info.compressedSize > 67_108_864L) {
            note(
                step,
                "refused: the camera says the shot is " + info.compressedSize +
                    " bytes, more than the 67108864 this step will ask for. Nothing was downloaded.",
            )
            return
        }
        // The room the shot will need is judged BEFORE it is taken off the camera,
        // from the camera's own statement of the size plus a margin, so a phone
        // too full for the shot is a refusal with the shot still on the camera.
        val freeBytes = out.freeBytes()
        val needed = SonyPcRemote.spaceNeededFor(info.compressedSize)
        when {
            freeBytes == null -> {
                note(
                    step,
                    "refused: the app could not tell how much room this phone has for the " +
                        "shot, so nothing was downloaded. The shot is still in the camera.",
                )
                return
            }
            freeBytes < needed -> {
                note(
                    step,
                    "refused: the camera says the shot is " + info.compressedSize +
                        " bytes, and this phone has " + freeBytes + " bytes free where it is " +
                        "kept. The app wants the shot plus a margin (" + needed + " bytes) before " +
                        "it takes the shot off the camera. Nothing was downloaded and the shot " +
                        "is still in the camera. Free up space on the phone, then tap " +
                        "Download again.",
                )
                return
            }
        }
        if (cancelled()) {
            note(step, "stopped (cancelled). Nothing was downloaded.")
            return
        }
        note(
            step,
            "downloading the " + SonyPcRemote.formatName(info.format) + " (" +
                info.compressedSize + " bytes) with GetObject on 0xFFFFC001.",
        )
        // The timer starts just before GetObject, so took measures only the download, not the
        // earlier table and ObjectInfo reads.
        val tGet = clock()
        // ONE request, no retry: a failed GetObject may already have taken the
        // shot off the camera.
        val got = ask(step, t0, 0x1009, listOf(0xFFFFC001L), "SONY-EXP GetObject",
            isDownload = true, showData = false,
        )
        val took = clock() - tGet
        when (got) {
            is Answer.None -> {
                // A download without an answer must STOP hard: the answer may
                // still be in flight, and no command may be sent on top of it.
                note(
                    step,
                    "NO shot arrived (" + got.why + "). The camera did not finish the transfer " +
                        "within 30 seconds. The shot may " +
                        "still be in the camera, or it may be lost; if the camera was set to " +
                        "save to the computer only, it may exist nowhere else. NOTHING more is " +
                        "sent to this camera until you tap Back to normal, because a late reply " +
                        "could be read as the answer to a different command and thrown away. " +
                        "Look at the camera first: Back to normal rebuilds the connection and " +
                        "can drop a shot that exists only in the camera's memory.",
                )
                // The wedge stops every later step until Back to normal.
                out.update { it.withWedged("A download got no answer, so the shot may be lost, and the connection may hold a late reply that any command would misread. Nothing more is sent. Look at the camera, then tap Back to normal.") }
            }
            is Answer.Refused -> {
                note(step, "no shot arrived: the request was refused, so nothing was sent for it. Nothing was downloaded.")
            }
            is Answer.Got -> {
                val data = got.result.data
                if (got.result.ok && data != null && data.isNotEmpty()) {
                    val saved = try {
                        out.saveShot(SonyPcRemote.shotLabel(info.format), SonyPcRemote.fileExtension(info.format, info.name), data)
                    } catch (error: Exception) {
                        // InterruptedException is rethrown so a cancelled sleep or thread still
                        // ends the step. Any other save failure is noted, and 0xD215 is then read
                        // once.
                        if (error is InterruptedException) throw error
                        // The shot has LEFT the camera and was NOT saved here:
                        // that fact is the whole warning.
                        note(
                            step,
                            "RECEIVED " + data.size + " bytes but they could NOT be saved on " +
                                "this phone (" + (error.message ?: error.toString()) + "). If the " +
                                "camera was set to save to the computer only, this shot may now " +
                                "exist nowhere else.",
                        )
                        noteWaitingAfter(step, t0, 1)
                        return
                    }
                    // The shot is marked as kept only after saveShot returned a file name.
                    out.update { it.withShotKept() }
                    note(
                        step,
                        "saved the shot as " + saved + ": " + data.size + " bytes. The app keeps " +
                            "this copy in the experiment folder and does not upload or delete it.",
                    )
                    if (!SonyPcRemote.isKnownShotFormat(info.format)) {
                        note(
                            step,
                            "This shot has the format code " + NikonExperiments.hex(info.format) +
                                ", which this app does not know (it knows JPEG, RAW and HEIF), so " +
                                "it is kept under a name that says so. It is kept out of Share log; " +
                                "use Share the downloaded shot if you want to send it.",
                        )
                    }
                    note(step, "GetObject took " + took + " ms for " + data.size + " bytes.")
                    if (took > USUAL_WAIT_MILLIS) {
                        // A late transfer still succeeded; the note only marks the delay.
                        note(
                            step,
                            "The camera took " + took + " ms to start sending, longer than the " +
                                "usual " + USUAL_WAIT_MILLIS / 1000 + " second wait. " +
                                "The app waited for it and kept the shot.",
                        )
                    }
                    // For a JPEG the FF D8 marker is checked and said, never assumed
                    // from the format code.
                    val jpegMarker = if (info.format == 0x3801) {
                        // The size check keeps a 0- or 1-byte reply from indexing past the end.
                        if (data.size >= 2 && data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte()) {
                            " The file starts with the JPEG marker (FF D8)."
                        } else {
                            " The file does NOT start with the JPEG marker (FF D8)."
                        }
                    } else {
                        ""
                    }
                    note(
                        step,
                        "format by ObjectInfo: " + SonyPcRemote.formatName(info.format) + " (" +
                            NikonExperiments.hex(info.format) + ")." + jpegMarker,
                    )
                    // A size mismatch is only noted. The received bytes are already saved as they
                    // are.
                    if (info.compressedSize != data.size.toLong()) {
                        note(
                            step,
                            "the received size (" + data.size + " bytes) does not match the " +
                                "size ObjectInfo gave (" + info.compressedSize + " bytes).",
                        )
                    }
                    // This makes up to DROP_POLLS (6) reads with 500 ms between them, about 2.5 s
                    // of pauses. It stops early at the first read that shows a count of 0.
                    noteWaitingAfter(step, t0, reads = DROP_POLLS)
                    note(
                        step,
                        "Look at the camera: does the memory card ALSO hold this shot? Say so " +
                            "in the camera settings note or tell whoever is running the test. " +
                            "That is the one fact this step cannot read.",
                    )
                } else {
                    // No usable data: say so, then read 0xD215 again to see whether
                    // the shot is still waiting.
                    note(
                        step,
                        "no shot arrived: GetObject answered " +
                            (if (!got.result.ok) responseWords(got.result.responseCode) else "OK") +
                            " with " +
                            (
                                if (data == null) {
                                    "no data"
                                } else {
                                    "an empty data phase (no data)"
                                }
                            ) + ". Nothing was saved. Reading 0xD215 again.",
                    )
                    noteWaitingAfter(step, t0, reads = 1)
                }
            }
        }
    }

    /** Reads 0xD215 up to [reads] times after a download and notes whether the waiting shot dropped. */
    private fun noteWaitingAfter(step: String, t0: Long, reads: Int) {
        // The ms in the notes below are counted from this stamp, taken when the download step
        // ends.
        val deadline = clock()
        var latest: SonyPcRemote.SonyProperty? = null
        for (attempt in 1..reads) {
            if (cancelled()) {
                note(step, "0xD215 after the download: not read (cancelled)")
                return
            }
            // This is a quiet read, so readTable() itself notes a missing answer or a bad reply.
            val verificationTable = readTable(step, t0, quiet = true).table
            val instant = clock()
            if (verificationTable == null) out.update { it.withReadFailed(instant) }
            val property = verificationTable?.also { out.update { state -> state.withTable(it, instant) } }?.find(0xD215)
            // latest is set only by a read that returned a table. It becomes null if that table
            // lacked 0xD215, which also ends in "could not be read".
            if (verificationTable != null) latest = property
            if (property != null && waitingCount(property) == 0) {
                note(
                    step,
                    "0xD215 after the download: " +
                        SonyPcRemote.shootingFileInfoText(property.number ?: 0L) + " (dropped; " +
                        "read " + attempt + " " + (if (attempt == 1) "time" else "times") + ", " +
                        (clock() - deadline) + " ms after the download)",
                )
                return
            }
            // No pause follows the last read.
            if (attempt < reads) sleep(DROP_POLL_MILLIS)
        }
        note(
            step,
            "0xD215 after the download: " +
                (
                    latest?.let {
                        SonyPcRemote.shootingFileInfoText(it.number ?: 0L) +
                            " (still waiting after " + reads + " " + (if (reads == 1) "read" else "reads") +
                            " over " + (clock() - deadline) + " ms)"
                    } ?: "could not be read"
                ),
        )
    }

    /** Reads the table and notes 0xD215; returns the table only while a shot is waiting. */
    private fun waitingShotTable(step: String, t0: Long): SonyPcRemote.PropertyTable? {
        val read = readTable(step, t0, quiet = true)
        val now = clock()
        val table = read.table
        if (table == null) {
            out.update { it.withReadFailed(now) }
            note(
                step,
                "the camera's property table could not be read, so nothing was asked " +
                    "about a shot. Nothing was downloaded.",
            )
            return null
        }
        out.update { it.withTable(table, now) }
        val waiting = table.find(0xD215)
        note(step, watchedLineFor(0xD215, table))
        if (waiting == null) {
            note(
                step,
                "0xD215 is not in the camera's property table, so the app cannot tell " +
                    "whether a shot is waiting. GetObjectInfo was not sent.",
            )
            return null
        }
        if (waitingCount(waiting) == 0) {
            val shootingFileInfo = waiting.number ?: 0L
            // A count of 0 with bit 0x8000 set gets its own note, apart from the plain "nothing
            // waiting" case. Neither case sends GetObjectInfo.
            if ((shootingFileInfo and 0x8000L) != 0L) {
                note(
                    step,
                    "0xD215 shows the waiting flag with a count of 0, which is not a shot " +
                        "the camera can hand over yet, so GetObjectInfo was not sent. Wait a " +
                        "moment, then try again.",
                )
            } else {
                note(
                    step,
                    "nothing is waiting in the camera, so GetObjectInfo was not sent. Take a " +
                        "photo with the camera's shutter, then try again.",
                )
            }
            return null
        }
        return table
    }

    private fun waitingCount(d215: SonyPcRemote.SonyProperty): Int =
        SonyPcRemote.waitingCount(d215.number ?: 0L)

    private fun watchedLineFor(code: Int, table: SonyPcRemote.PropertyTable): String {
        val property = table.find(code)
        // A missing code in a partly read table is reported as "not seen", not as absent. Only a
        // complete table lets watchedLine treat null as absent.
        return if (property == null && !table.complete) {
            NikonExperiments.hex(code) + " " + watchedName(code) + ": not seen (the table was not read in full)"
        } else {
            SonyPcRemote.watchedLine(code, property)
        }
    }

    /** One 0x9209 read: the parsed table and its raw bytes, or nothing. */
    private class TableRead(
        val table: SonyPcRemote.PropertyTable?,
        val raw: ByteArray?,
        /** True = the request was refused, stop everything else too. */
        val stop: Boolean,
    )

    private fun readTable(step: String, t0: Long, quiet: Boolean): TableRead {
        val answer = ask(step, t0, 0x9209, emptyList(), "SONY-EXP GetAllExtDevicePropInfo", quiet = quiet)
        when (answer) {
            is Answer.Refused -> return TableRead(null, null, stop = true)
            is Answer.None -> {
                // With quiet = false, ask() has already noted the missing answer, so it is noted
                // here only when quiet.
                if (quiet) note(step, "no answer to 0x9209: " + answer.why)
                return TableRead(null, null, stop = false)
            }
            is Answer.Got -> {
                val data = answer.result.data
                return if (answer.result.ok && data != null && data.isNotEmpty()) {
                    // Any OK reply with data yields a table, even one that parses only partly.
                    // Callers check table.complete.
                    TableRead(SonyPcRemote.parsePropertyTable(data), data, stop = false)
                } else {
                    if (quiet) {
                        note(
                            step,
                            "0x9209 answered " +
                                (
                                    if (!answer.result.ok) {
                                        responseWords(answer.result.responseCode)
                                    } else {
                                        "OK with no data"
                                    }
                                ),
                        )
                    }
                    TableRead(null, null, stop = false)
                }
            }
        }
    }

    /** Names WHY a partial table is partial, from the parser's own stop reason. */
    private fun tableTrouble(headline: String, table: SonyPcRemote.PropertyTable, rawSize: Int): String =
        headline +
            ": read " + table.properties.size + " of " + table.declaredCount +
            " properties (" + table.bytesUsed + " of " + rawSize + " bytes)" +
            (table.problem?.let { ", stopped because $it" } ?: "") +
            ". The raw bytes are in the saved file."

    private fun noteTable(step: String, table: SonyPcRemote.PropertyTable) {
        if (table.complete) {
            val enumNote = when (table.layout) {
                null -> "no enumerations"
                SonyPcRemote.EnumLayout.TWO_LISTS -> "enumerations list their values twice (settable, then supported)"
                SonyPcRemote.EnumLayout.ONE_LIST -> "enumerations list their values once"
            }
            note(
                step,
                "0x9209 reply understood: " + table.properties.size + " properties, " + enumNote,
            )
        } else {
            note(
                step,
                if (table.properties.isNotEmpty()) {
                    tableTrouble("0x9209 reply not fully understood", table, table.totalBytes)
                } else {
                    tableTrouble("0x9209 reply not understood", table, table.totalBytes)
                },
            )
        }
        for (code in SonyPcRemote.watchedProperties) note(step, watchedLineFor(code, table))
    }

    /**
     * The watch's polling and interrupt events: notes the differences between
     * consecutive table reads, warns at the baseline when 0xD222 reads PC only,
     * lists events up to a cap and tallies them all. A failed read keeps the last
     * table in the status with its age (see withReadFailed).
     */
    private inner class Watcher(
        private val step: String,
        private val t0: Long,
        /** True when the start note already warned about saving to the computer only. */
        private val alreadyWarnedPcOnly: Boolean = false,
    ) {
        /**
         * previous keeps the last value seen for every code. Because of the merge at the end of
         * poll(), a code missing from a partial read keeps its older value.
         */
        private var previous: Map<Int, SonyPcRemote.SonyProperty> = emptyMap()
        private var haveBaseline = false
        private val changeCounts = LinkedHashMap<Int, Int>()
        private val tally = NikonExperiments.EventTally()
        private var polls = 0
        private var failedPolls = 0
        private var silentStreak = 0
        /**
         * errorStreak is reset only by a reply that carries a table, not by an unanswered poll.
         * silentStreak is reset by any reply, even an error.
         */
        private var errorStreak = 0

        // Kind of the last table read (ok, partial, bad), and the size of the
        // last complete one.
        private var lastKind = "ok"
        private var lastCompleteCount = -1
        private var eventLines = 0
        private var unlistedEvents = 0
        private var otherLines = 0

        /** Why the watch ends early, or null when it runs to its end. */
        var stopReason: String? = null
            private set

        /** Returns false when the watch must end (stop reason filled below). */
        fun poll(): Boolean {
            polls++
            when (val answer = ask(step, t0, 0x9209, emptyList(), "SONY-EXP GetAllExtDevicePropInfo", quiet = true)) {
                is Answer.Refused -> {
                    stopReason = "refused"
                    return false
                }
                is Answer.None -> {
                    failedPolls++
                    silentStreak++
                    failedRead()
                    // Only the first failure in a streak is noted, so a camera that stays silent
                    // does not flood the log.
                    if (silentStreak == 1) {
                        note(step, "poll $polls: no answer to 0x9209 (" + answer.why + ")")
                    }
                    // SILENT_LIMIT (3) unanswered polls in a row end the watch. A reply of any
                    // kind resets the count.
                    if (silentStreak >= SILENT_LIMIT) {
                        note(step, "stopped: the camera did not answer 0x9209 " + SILENT_LIMIT + " times in a row.")
                        stopReason = "no answer"
                        return false
                    }
                }
                is Answer.Got -> {
                    silentStreak = 0
                    val data = answer.result.data
                    if (!answer.result.ok || data == null || data.isEmpty()) {
                        failedPolls++
                        errorStreak++
                        failedRead()
                        if (errorStreak == 1) {
                            note(
                                step,
                                "poll $polls: 0x9209 answered " +
                                    if (!answer.result.ok) responseWords(answer.result.responseCode) else "OK with no data",
                            )
                        }
                        // ERROR_LIMIT (10) replies in a row without a table end the watch.
                        if (errorStreak >= ERROR_LIMIT) {
                            note(step, "stopped: 0x9209 gave no table " + ERROR_LIMIT + " times in a row.")
                            stopReason = "no table"
                            return false
                        }
                    } else {
                        errorStreak = 0
                        val table = SonyPcRemote.parsePropertyTable(data)
                        val kind = when {
                            table.complete -> "ok"
                            table.properties.isNotEmpty() -> "partial"
                            else -> "bad"
                        }
                        // A note about the table is written only when its kind
                        // changes, not on every poll.
                        if (kind != lastKind) {
                            when (kind) {
                                "ok" -> if (haveBaseline) note(step, "poll $polls: the table reads in full again")
                                "partial" -> note(step, tableTrouble("0x9209 reply not fully understood", table, data.size))
                                else -> note(step, tableTrouble("0x9209 reply not understood", table, data.size))
                            }
                            lastKind = kind
                        }
                        // The table goes to the status even when it is only partly read.
                        val readAt = clock()
                        // Even a partial or unparseable table goes to the status. A "bad" one then
                        // stops here, with no baseline and no comparison.
                        out.update { it.withTable(table, readAt) }
                        if (kind == "bad") return true
                        // The map is sized to the table, with at least 16 slots. Insertion order
                        // follows the table, which is the order other-property changes are listed
                        // in.
                        val current = LinkedHashMap<Int, SonyPcRemote.SonyProperty>(table.properties.size.coerceAtLeast(16))
                        for (property in table.properties) {
                            current[property.code] = property
                        }
                        val elapsed = clock() - t0
                        // The baseline is the first poll whose table is complete or partial.
                        // Changes are only compared from the next such poll on.
                        if (!haveBaseline) {
                            haveBaseline = true
                            note(
                                step,
                                "baseline: " + table.properties.size + " properties" +
                                    if (table.complete) "" else " read (the table was not read in full)",
                            )
                            for (code in SonyPcRemote.watchedProperties) note(step, watchedLineFor(code, table))
                            // The PC-only warning is given at most once, at the baseline, and only
                            // when the start note has not already given it.
                            if (!alreadyWarnedPcOnly &&
                                table.find(0xD222)?.number == 1L
                            ) {
                                note(
                                    step,
                                    "WARNING: 0xD222 reads PC only (0x0001). A shot " +
                                        "taken now exists only in the camera's memory, and this " +
                                        "watch can not download it. Do not take a photo. " +
                                        "Tap Stop the watch to end this.",
                                )
                            }
                        } else {
                            // Only complete reads are compared, so a partial read never
                            // counts as a size change.
                            if (table.complete && lastCompleteCount >= 0 && table.properties.size != lastCompleteCount) {
                                note(
                                    step,
                                    "the property count changed: " + lastCompleteCount + " -> " +
                                        table.properties.size + " properties",
                                )
                            }
                            for (code in SonyPcRemote.watchedProperties) {
                                val old = previous[code]
                                val new = current[code]
                                val label = NikonExperiments.hex(code) + " " + watchedName(code)
                                when {
                                    old != null && new != null && !old.sameValueAs(new) -> {
                                        changeCounts[code] = (changeCounts[code] ?: 0) + 1
                                        note(
                                            step,
                                            label + " changed: " + SonyPcRemote.watchedShortText(code, old) +
                                                " -> " + SonyPcRemote.watchedValueText(code, new) +
                                                " (+" + elapsed + " ms into the watch" + shutterTiming(code) + ")",
                                        )
                                    }
                                    // "appeared" also covers a watched code that was missing from
                                    // every earlier read, including the baseline.
                                    old == null && new != null -> note(step, label + " appeared: " + SonyPcRemote.watchedValueText(code, new))
                                    old != null && new == null && table.complete ->
                                        note(step, label + " is no longer offered by this body")
                                }
                            }
                            val otherChanges = ArrayList<String>()
                            for ((code, cur) in current) {
                                if (code in SonyPcRemote.watchedProperties) continue
                                val old = previous[code]
                                if (old != null && !old.sameValueAs(cur)) {
                                    changeCounts[code] = (changeCounts[code] ?: 0) + 1
                                    otherChanges.add(NikonExperiments.hex(code) + " " + old.shortText() + " -> " + cur.shortText())
                                }
                            }
                            // Past MAX_OTHER_CHANGE_LINES the lines stop, but changeCounts is
                            // still updated above. Each line lists 8 changes; for example, 11
                            // changes give 8 listed and ", and 3 more".
                            if (otherChanges.isNotEmpty() && otherLines < MAX_OTHER_CHANGE_LINES) {
                                otherLines++
                                note(
                                    step,
                                    "other properties changed: " +
                                        otherChanges.take(8).joinToString(", ") +
                                        (if (otherChanges.size > 8) ", and ${otherChanges.size - 8} more" else "") +
                                        " (+" + elapsed + " ms into the watch)",
                                )
                            }
                        }
                        if (table.complete) lastCompleteCount = table.properties.size
                        previous = previous + current
                        return true
                    }
                }
            }
            return true
        }

        /** A failed poll: the status keeps the last table and records when the read failed. */
        private fun failedRead() {
            val now = clock()
            out.update { it.withReadFailed(now) }
        }

        private fun shutterTiming(code: Int): String {
            if (code != 0xD215) return ""
            // No stamp, or a stamp not yet tapped (negative), adds nothing to the change note.
            val since = sinceShutterStamp() ?: return ""
            return if (since >= 0) ", $since ms after the shutter stamp" else ""
        }

        fun events(raw: ByteArray) {
            val found = SonyPcRemote.splitInterruptEvents(raw, raw.size)
            if (found.isEmpty()) {
                listEvent("interrupt read of ${raw.size} bytes held no event. Raw: " + SonyPcRemote.hexFull(raw))
                return
            }
            for (event in found) {
                tally.add(event.code)
                // Only events in 0xC200..0xC2FF get the extra note from SonyPcRemote.eventNote.
                val note = if (event.code in 0xC200..0xC2FF) {
                    SonyPcRemote.eventNote(event.code, event.params)
                } else {
                    ""
                }
                val name = NikonExperiments.eventLabel(event.code) + if (note.isNotEmpty()) " ($note)" else ""
                val stamped = sinceShutterStamp()
                val timing = when {
                    stamped == null -> "no shutter stamp to measure from"
                    stamped < 0 -> "the shutter stamp had not been tapped yet"
                    else -> "$stamped ms after the shutter stamp"
                }
                listEvent(
                    "interrupt event: " + name + ", tx=" + event.transactionId +
                        ", params=[" + event.params.joinToString { NikonExperiments.hex32(it) } + "], " +
                        timing + ", raw: " + SonyPcRemote.hexFull(event.raw),
                )
            }
        }

        /** Lines are CAPPED, then counted: the tally below counts the events AFTER the cap too. */
        private fun listEvent(line: String) {
            if (eventLines >= MAX_EVENT_LINES) {
                // The cap notice is written once, on the first event past the cap.
                if (unlistedEvents == 0) {
                    note(
                        step,
                        "event lines are capped at " + MAX_EVENT_LINES + " for one " +
                            "watch: further events are only counted in the tally at the end.",
                    )
                }
                unlistedEvents++
                return
            }
            eventLines++
            note(step, line)
        }

        fun summary(reason: String?, elapsed: Long) {
            if (unlistedEvents > 0) {
                note(
                    step,
                    "$unlistedEvents more events were not listed above (every one is counted " +
                        "in the tally below).",
                )
            }
            note(step, "event tally: " + tally.summary())
            if (changeCounts.isNotEmpty()) {
                note(
                    step,
                    "properties that changed during the watch (code x times): " +
                        changeCounts.entries.sortedByDescending { it.value }
                            .take(30)
                            .joinToString(", ") { NikonExperiments.hex(it.key) + " x" + it.value },
                )
            }
            note(
                step,
                (if (reason != null) "stopped ($reason)" else "finished") +
                    " after $elapsed ms. $polls " + (if (polls == 1) "poll" else "polls") +
                    ", $failedPolls without a table. Normal photo import stays paused " +
                    "until you tap Back to normal or leave this screen.",
            )
        }
    }

    /** One note line, passed to the output. */
    private fun note(step: String, line: String) {
        out.note(step, line)
    }

    private sealed class Answer {
        class Got(val result: PtpResult) : Answer()

        /** No answer; why holds the exception's message. */
        class None(val why: String) : Answer()

        /** The request was refused: the step must stop. */
        class Refused(val why: String) : Answer()
    }

    /** The name of a response code, with OK spelled out as "OK (0x2001)". */
    private fun responseWords(code: Int?): String =
        if (code == 0x2001) "OK (0x2001)" else Ptp.describeResponse(code)

    /**
     * One command: a PtpException whose text starts with "refused" becomes
     * Answer.Refused and is noted here; any other becomes Answer.None. Unless
     * quiet, the notes show what was sent (op, params, the captured bytes on the
     * wire) and what came back (response, parameters, raw data).
     */
    private fun ask(
        step: String,
        t0: Long,
        opCode: Int,
        params: List<Long>,
        label: String,
        quiet: Boolean = false,
        isDownload: Boolean = false,
        showData: Boolean = true,
    ): Answer {
        val opHex = NikonExperiments.hex(opCode)
        // lastRequest is captured before the call. logRequest later compares by identity, so a
        // request is logged only when the channel recorded a new one for this call.
        val sent = ch.lastRequest
        // sentAt is the time before the call, so request notes carry the send time while reply
        // notes carry the time the reply arrived.
        val sentAt = clock() - t0
        val result = try {
            if (isDownload) {
                ch.downloadWaitingShot(label)
            } else {
                ch.transact(opCode, params, null, label)
            }
        } catch (error: PtpException) {
            val msg = error.message ?: ""
            // A refusal is noted even when quiet. It is the one failure a step must always show,
            // because it ends the step.
            if (msg.startsWith("refused")) {
                note(step, "+" + sentAt + " ms " + msg)
                return Answer.Refused(msg)
            }
            if (!quiet) {
                logRequest(step, opHex, params, sent, sentAt)
                note(step, "+" + (clock() - t0) + " ms no answer to $opHex: " + (error.message ?: error))
            }
            return Answer.None(error.message ?: error.toString())
        }
        if (!quiet) {
            logRequest(step, opHex, params, sent, sentAt)
            val response = buildString {
                append("+" + (clock() - t0) + " ms reply to " + opHex + ": " + responseWords(result.responseCode))
                append(
                    if (result.responseParams.isEmpty()) {
                        ", no response parameters"
                    } else {
                        result.responseParams.joinToString(prefix = ", response parameters [", postfix = "]") {
                            NikonExperiments.hex32(it)
                        }
                    },
                )
                val data = result.data
                when {
                    data == null -> append(", no data phase")
                    data.isEmpty() -> append(", an empty data phase (0 bytes)")
                    showData -> append(", data phase " + data.size + " bytes: ").append(SonyPcRemote.hexFull(data))
                    else -> append(", data phase " + data.size + " bytes (not shown, it is a photograph)")
                }
            }
            note(step, response)
        }
        return Answer.Got(result)
    }

    /** Notes the request: op, parameters and bytes, when the channel recorded a new request. */
    private fun logRequest(step: String, opHex: String, params: List<Long>, sentBefore: ByteArray?, sentAt: Long) {
        val nowSent = ch.lastRequest
        // The !== compares references. An unchanged array means nothing new was sent, for example
        // when the call failed before writing.
        if (nowSent != null && nowSent !== sentBefore) {
            note(
                step,
                "+" + sentAt + " ms request: op $opHex" +
                    params.joinToString("") { " param " + NikonExperiments.hex32(it) } +
                    ", bytes sent: " + SonyPcRemote.hexFull(nowSent),
            )
        }
    }

    private fun watchedName(code: Int): String = when (code) {
        0xD222 -> "save destination"
        0xD218 -> "battery"
        0xD223 -> "clock"
        0xD215 -> "shooting file info"
        else -> "property"
    }

    private fun keepRaw(step: String, label: String, data: ByteArray, what: String) {
        // A failed save of a raw reply is only noted and never stops the handshake.
        // InterruptedException is rethrown so cancellation still ends it.
        try {
            val saved = out.saveReply(label, data)
            note(step, "saved the raw $what reply as $saved (" + data.size + " bytes)")
        } catch (e: Exception) {
            if (e is InterruptedException) throw e
            note(
                step,
                "could NOT save the raw $what reply as a file (" + (e.message ?: e.toString()) +
                    "). The hex above is the whole reply.",
            )
        }
    }

    /** True when the step was cancelled before it started; notes it. */
    private fun leftBefore(step: String): Boolean {
        if (!cancelled()) return false
        note(step, "stopped (cancelled) before it started. Nothing was sent to the camera.")
        return true
    }

    /** True when an earlier step left the connection wedged; notes the reason. */
    private fun wedgedBefore(step: String): Boolean {
        // A non-null wedged reason in the status blocks every step until it is cleared.
        val reason = out.current().wedged ?: return false
        note(step, "not run: $reason")
        return true
    }

    companion object {
        const val STEP_HANDSHAKE = "sonyHandshake"
        const val STEP_WATCH = "sonyWatch"
        const val STEP_LOOK = "sonyLook"
        const val STEP_DOWNLOAD = "sonyDownload"

        /** The property table (0x9209) is read about once a second during the watch. */
        const val POLL_MILLIS = 1_000L

        /** Time grain for the watch's interrupt reads. */
        const val INTERRUPT_READ_MILLIS = 100

        /** Pause between 0x9202 tries on one shape. */
        const val RETRY_PAUSE_MILLIS = 150L

        /** Polls in a row without an answer, or without a table, that end the watch. */
        private const val SILENT_LIMIT = 3
        private const val ERROR_LIMIT = 10

        /** Reads of 0xD215 after a saved download, and the pause between them. */
        private const val DROP_POLLS = 6
        /**
         * Example: 6 reads with 500 ms between them give 5 pauses, 2500 ms in all.
         */
        private const val DROP_POLL_MILLIS = 500L

        /** A GetObject slower than this gets a note about the delay. */
        private const val USUAL_WAIT_MILLIS = 8_000L

        /**
         * Event lines and other-property change lines per watch are capped; past
         * the cap, events are still counted in the tally.
         */
        const val MAX_EVENT_LINES = 300
        /**
         * Event lines and other-change lines have separate caps, 300 and 150, for each watch.
         */
        private const val MAX_OTHER_CHANGE_LINES = 150
    }
}
