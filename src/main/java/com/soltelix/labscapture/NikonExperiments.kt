package com.soltelix.labscapture

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap

/**
 * The camera experiment panel: pure data and logic, no Android, no I/O.
 * [gate] decides what may be sent: per operation, per parameter, one
 * property code in one byte format, and only once the camera has identified
 * itself as a Nikon or a Sony.
 */
object NikonExperiments {

    /** SharedPreferences boolean key for the switch. */
    const val PREFS_KEY = "nikonExperiments.enabled"

    const val CONFIRMATION_TEXT =
        "This sends one command to your camera. If the camera screen or behaviour changes, turn the camera off and on to undo it."
    const val CLOSE_SESSION_CONFIRMATION =
        "This closes the PTP session on the camera but keeps the USB cable connected. Normal photo import pauses until you tap Back to normal. If the camera behaves oddly, turn it off and on."
    const val NO_SESSION_CONFIRMATION =
        "This disconnects and reconnects the camera WITHOUT opening a PTP session (nothing is read or written). Normal photo import is off until you tap Back to normal."

    const val OP_GET_DEVICE_INFO = 0x1001
    const val OP_OPEN_SESSION = 0x1002
    const val OP_CLOSE_SESSION = 0x1003
    const val OP_GET_STORAGE_IDS = 0x1004
    const val OP_GET_STORAGE_INFO = 0x1005
    const val OP_GET_OBJECT_HANDLES = 0x1007
    const val OP_GET_DEVICE_PROP_VALUE = 0x1015
    const val OP_SET_DEVICE_PROP_VALUE = 0x1016
    const val OP_NIKON_GET_EVENT = 0x90C7
    const val OP_CHANGE_CAMERA_MODE = 0x90C2
    const val OP_CHANGE_APPLICATION_MODE = 0x9435
    const val OP_CHANGE_MONITOR_OFF = 0x9422

    const val PROP_DATETIME = 0x5011
    const val PROP_BATTERY = 0x5001
    /** The Nikon remote-mode device property (candidate "remoteMode"). */
    const val PROP_REMOTE_MODE = 0xD035

    /** Every opcode the panel may send to a Nikon. */
    val allowedOpcodes: Set<Int> = setOf(
        OP_GET_DEVICE_INFO, OP_OPEN_SESSION, OP_CLOSE_SESSION,
        OP_GET_STORAGE_IDS, OP_GET_STORAGE_INFO, OP_GET_OBJECT_HANDLES,
        OP_GET_DEVICE_PROP_VALUE, OP_SET_DEVICE_PROP_VALUE,
        OP_NIKON_GET_EVENT, OP_CHANGE_CAMERA_MODE,
        OP_CHANGE_APPLICATION_MODE, OP_CHANGE_MONITOR_OFF,
    )

    /** The Sony allow-list: smaller than Nikon's. */
    val sonyAllowedOpcodes: Set<Int> = setOf(
        OP_GET_DEVICE_INFO, OP_OPEN_SESSION, OP_CLOSE_SESSION,
        OP_GET_STORAGE_IDS, OP_GET_STORAGE_INFO, OP_GET_OBJECT_HANDLES,
        OP_GET_DEVICE_PROP_VALUE,
    )

    /**
     * The three Sony PC Remote operations. Their presence in
     * DeviceInfo.Operations is the read-only tell for PC Remote mode.
     */
    val sonyPcRemoteOperations: List<Int> = listOf(0x9201, 0x9202, 0x9209)

    /** Vendor event codes counted as PC Remote events. */
    val sonyVendorEventRange: IntRange = 0xC201..0xC233

    /** Listen durations the panel offers. */
    val listenChoices: List<Int> = listOf(30, 60, 120)

    fun isNikon(manufacturer: String?): Boolean =
        manufacturer?.contains("nikon", ignoreCase = true) == true

    fun isSony(manufacturer: String?): Boolean =
        manufacturer?.contains("sony", ignoreCase = true) == true

    /** Which maker a reported manufacturer string means to the panel. */
    enum class Maker { NIKON, SONY, OTHER }

    fun makerOf(manufacturer: String?): Maker = when {
        // Nikon is tested first, so a string naming both makers counts as Nikon.
        isNikon(manufacturer) -> Maker.NIKON
        isSony(manufacturer) -> Maker.SONY
        else -> Maker.OTHER
    }

    enum class Visibility { Hidden, NeedsRead, Full }

    /**
     * The panel's single visibility rule: the row shows only with the switch
     * on and a camera connected. The camera description is read first; after
     * it, the panel shows only if the report names a known maker.
     */
    fun visibility(switchOn: Boolean, cameraConnected: Boolean, info: DeviceInfo?): Visibility {
        if (!switchOn || !cameraConnected) return Visibility.Hidden
        if (info == null) return Visibility.NeedsRead
        // Once the report is read, any maker other than Nikon or Sony hides the row again.
        return if (makerOf(info.manufacturer) != Maker.OTHER) Visibility.Full else Visibility.Hidden
    }

    data class DeviceInfo(
        val manufacturer: String,
        val model: String,
        val firmwareVersion: String,
        val serialNumber: String,
        val operations: List<Int>,
        val events: List<Int>,
        val properties: List<Int>,
    )

    /**
     * GetDeviceInfo body: a vendor string at offset 8, five u16-array lists,
     * then four PTP strings. Null when the body is too short to hold one.
     */
    fun parseDeviceInfo(data: ByteArray): DeviceInfo? {
        /**
         * At least one byte past offset 8 is needed before the vendor string can be read.
         */
        if (data.size <= 8) return null
        val vendor = Ptp.ptpString(data, 8) ?: return null
        /**
         * The vendor string is followed by a u16 that is skipped unread. The five count-prefixed
         * lists start after it.
         */
        var off = vendor.next + 2 // u16 after the vendor string is skipped
        val arrays = ArrayList<List<Int>>(5)
        repeat(5) {
            // Each list needs 4 bytes for its u32 count.
            if (off + 4 > data.size) return null
            val count = Ptp.u32(data, off)
            off += 4
            // This bounds each list by the bytes left. A count of 3 needs 6 bytes after the 4-byte
            // count, and off then moves on by 10.
            if (count < 0 || count * 2 > data.size - off) return null
            // off is advanced only after the list is built, so every element is read from the
            // start offset of this list.
            arrays.add(List(count.toInt()) { Ptp.u16(data, off + it * 2) }
                .also { off += count.toInt() * 2 })
        }
        val manufacturer = Ptp.ptpString(data, off) ?: return null
        /**
         * Each string starts where the previous one ended. One truncated string makes the whole
         * parse return null.
         */
        val model = Ptp.ptpString(data, manufacturer.next) ?: return null
        val version = Ptp.ptpString(data, model.next) ?: return null
        val serial = Ptp.ptpString(data, version.next) ?: return null
        /**
         * Only the first three lists are kept. The last two are walked only to reach the strings
         * that follow them.
         */
        return DeviceInfo(
            manufacturer.value, model.value, version.value, serial.value,
            arrays[0], arrays[1], arrays[2],
        )
    }

    /** What the camera said about itself, spelled out line by line. */
    fun deviceReport(info: DeviceInfo): List<String> {
        // A serial of only whitespace is shown as "(blank)" rather than as an empty field.
        val serial = info.serialNumber.ifBlank { "(blank)" }
        return listOf(
            "Maker: ${info.manufacturer}",
            "Model: ${info.model}",
            "Firmware: ${info.firmwareVersion}",
            "Serial: $serial",
            "Operations (${info.operations.size}): ${hexList(info.operations)}",
            "Events (${info.events.size}): ${hexList(info.events)}",
            "Device properties (${info.properties.size}): ${hexList(info.properties)}",
        )
    }

    data class SonyModeReading(
        val operations: List<Int>,
        val events: List<Int>,
    ) {
        val verdict: SonyModeVerdict
            get() = when {
                // The filtered list keeps the order of sonyPcRemoteOperations and has no
                // duplicates, so a size of 3 means all three are present.
                operations.size == sonyPcRemoteOperations.size && events.isNotEmpty() ->
                    SonyModeVerdict.LOOKS_LIKE_PC_REMOTE
                operations.isEmpty() && events.isEmpty() -> SonyModeVerdict.LOOKS_LIKE_MTP_OR_PTP
                else -> SonyModeVerdict.UNCLEAR
            }
    }

    enum class SonyModeVerdict { LOOKS_LIKE_PC_REMOTE, LOOKS_LIKE_MTP_OR_PTP, UNCLEAR }

    /**
     * Sony's read-only PC Remote tell, taken from a DeviceInfo already
     * fetched. Pure, no I/O.
     */
    fun sonyModeReading(info: DeviceInfo): SonyModeReading = SonyModeReading(
        operations = sonyPcRemoteOperations.filter { it in info.operations },
        events = info.events.filter { it in sonyVendorEventRange },
    )

    /**
     * The Sony PC Remote check printed as three fixed log lines: what the PC
     * Remote operations and the vendor event range looked like in the
     * DeviceInfo. Empty for any camera that is not a Sony.
     */
    fun sonyModeLines(info: DeviceInfo): List<String> {
        if (makerOf(info.manufacturer) != Maker.SONY) return emptyList()
        val reading = sonyModeReading(info)
        val total = sonyPcRemoteOperations.size
        val ops = when (reading.operations.size) {
            0 -> "none listed"
            total -> "all $total listed"
            else -> "${reading.operations.size} of $total listed: ${hexList(reading.operations)}"
        }
        val events = when {
            reading.events.isEmpty() -> "none listed"
            // At most six events are named. Beyond that, first and last are in the camera's list
            // order, which is not necessarily the lowest and highest code.
            reading.events.size <= SONY_EVENTS_NAMED_IN_FULL ->
                "${reading.events.size} listed: ${hexList(reading.events)}"
            else -> "${reading.events.size} listed, " +
                "from ${hex(reading.events.first())} to ${hex(reading.events.last())}"
        }
        val verdict = when (reading.verdict) {
            SonyModeVerdict.LOOKS_LIKE_PC_REMOTE ->
                "this camera lists all three PC Remote operations and PC Remote events, " +
                    "so it is probably in PC Remote mode (the mode for shooting from a computer)."
            SonyModeVerdict.LOOKS_LIKE_MTP_OR_PTP ->
                "this camera lists none of the PC Remote operations or events, " +
                    "so it is probably in MTP mode (the mode for browsing the card) or plain PTP mode, not PC Remote."
            SonyModeVerdict.UNCLEAR ->
                when {
                    reading.operations.isNotEmpty() && reading.operations.size < total ->
                        "this camera lists only some of the three PC Remote operations, so its USB mode is not clear. Send the log as it is."
                    // Reaching here with operations listed means all three are present and no
                    // events are, because all three plus events would already be PC Remote.
                    reading.operations.isNotEmpty() ->
                        "this camera lists all three PC Remote operations but none of the PC Remote events, so its USB mode is not clear. Send the log as it is."
                    else ->
                        "this camera lists PC Remote events but none of the three PC Remote operations, so its USB mode is not clear. Send the log as it is."
                }
        }
        return listOf(
            "Sony check, PC Remote operations (${hexList(sonyPcRemoteOperations)}): $ops",
            "Sony check, PC Remote events (${hex(sonyVendorEventRange.first)} to " +
                "${hex(sonyVendorEventRange.last)}): $events",
            "Sony check, reading: $verdict",
        )
    }

    data class Candidate(
        val id: String,               // stable log key: "changeCameraMode", ...
        val title: String,            // label on the action button
        val opcode: Int,
        val params: List<Long>,
        val propertyCode: Int?,       // what DeviceInfo must report for the row
        val propertyValue: ByteArray?, // what to set; null = bare operation
    ) {
        /** The log's op/param/data request summary. */
        val requestText: String
            get() = buildString {
                append("op ").append(hex(opcode))
                for (p in params) append(" param ").append(hex32(p))
                propertyValue?.let { append(" data ").append(it.joinToString(" ") { b -> "%02X".format(b) }) }
            }
    }

    /**
     * The remoteMode params and one-byte value are the only SetDevicePropValue shape the gate
     * allows.
     */
    val candidates: List<Candidate> = listOf(
        Candidate("changeCameraMode", "Try: change camera mode (0x90C2)",
            OP_CHANGE_CAMERA_MODE, listOf(0L), null, null),
        Candidate("changeApplicationMode", "Try: change application mode (0x9435)",
            OP_CHANGE_APPLICATION_MODE, listOf(0L), null, null),
        Candidate("remoteMode", "Try: set remote mode to 0 (0xD035)",
            OP_SET_DEVICE_PROP_VALUE, listOf(PROP_REMOTE_MODE.toLong()),
            PROP_REMOTE_MODE, byteArrayOf(0x00)),
        Candidate("changeMonitorOff", "Try: change monitor off (0x9422)",
            OP_CHANGE_MONITOR_OFF, emptyList(), null, null),
    )

    /** Whether a candidate row shows: op reported, property too where named. */
    fun availableCandidates(info: DeviceInfo): List<Candidate> {
        // Candidate rows are offered to a Nikon only. A Sony gets an empty list even if it reports
        // the same opcodes.
        if (makerOf(info.manufacturer) != Maker.NIKON) return emptyList()
        return candidates.filter { c ->
            (c.opcode in info.operations) &&
                (c.propertyCode == null || c.propertyCode in info.properties)
        }
    }

    /** Listening requires the Nikon event op to be reported. */
    fun canListenVendorEvents(info: DeviceInfo): Boolean =
        makerOf(info.manufacturer) == Maker.NIKON && OP_NIKON_GET_EVENT in info.operations

    sealed class Gate {
        data object Allowed : Gate()
        data class Refused(val why: String) : Gate()
    }

    /**
     * The write-surface gate: a command is sent only if this returns
     * [Gate.Allowed].
     *  - the camera's own description ([OP_GET_DEVICE_INFO], no data-in) may
     *    always flow; it is how the maker is learned;
     *  - once the maker is Nikon, the Nikon allow-list applies, and the only
     *    property that may be set is RemoteMode (0xD035), one byte;
     *  - once the maker is Sony, [SonyPcRemote.gate] applies;
     *  - before the maker is known, or when it is neither, nothing else flows.
     */
    fun gate(
        opcode: Int,
        params: List<Long>,
        outDataSize: Int?,
        manufacturer: String?,
        allowGetObject: Boolean = false,
    ): Gate {
        // This check must come before makerOf: a null manufacturer maps to OTHER there, which
        // would refuse the very GetDeviceInfo read that learns the maker.
        if (manufacturer == null) {
            // Only GetDeviceInfo with no outgoing data passes. Any data phase, even an empty one
            // (outDataSize 0), is refused.
            return if (opcode == OP_GET_DEVICE_INFO && outDataSize == null) {
                Gate.Allowed
            } else {
                Gate.Refused("Only the camera's own description may be read until it has said who made it.")
            }
        }
        return when (makerOf(manufacturer)) {
            // allowGetObject reaches only the Sony gate. The Nikon branch ignores it.
            Maker.SONY -> SonyPcRemote.gate(opcode, params, outDataSize, allowGetObject)
            Maker.OTHER ->
                Gate.Refused("Only a Nikon or a Sony that has identified itself may be sent experiment commands.")
            Maker.NIKON -> {
                if (opcode !in allowedOpcodes) {
                    Gate.Refused("${hex(opcode)} is not one of the commands this panel may send.")
                } else if (opcode == OP_SET_DEVICE_PROP_VALUE &&
                    (params != listOf(PROP_REMOTE_MODE.toLong()) || outDataSize != 1)
                ) {
                    Gate.Refused("The only property this panel may set is RemoteMode (${hex(PROP_REMOTE_MODE)}), one byte.")
                } else {
                    Gate.Allowed
                }
            }
        }
    }

    /** One vendor event record: u16 code, u32 param. */
    data class VendorEvent(val code: Int, val param: Long)

    fun parseVendorEvents(data: ByteArray): List<VendorEvent> {
        if (data.size < 2) return emptyList()
        val count = Ptp.u16(data, 0)
        val out = ArrayList<VendorEvent>()
        var off = 2
        /**
         * Stops at the declared count or when no full 6-byte record remains. A count of 2 with 14
         * bytes gives two events, and with 10 bytes gives one.
         */
        while (out.size < count && off + 6 <= data.size) {
            out.add(VendorEvent(Ptp.u16(data, off), Ptp.u32(data, off + 2)))
            off += 6
        }
        return out
    }

    /** One standard PTP interrupt event. */
    data class InterruptEvent(val code: Int, val transactionId: Long, val params: List<Long>)

    fun parseInterruptEvents(buffer: ByteArray, length: Int): List<InterruptEvent> {
        /**
         * A length larger than the buffer is clamped so reads stay inside it.
         */
        val end = length.coerceAtMost(buffer.size)
        val out = ArrayList<InterruptEvent>()
        var off = 0
        while (off + 12 <= end) {
            val size = Ptp.u32(buffer, off)
            // A size under 12 would stop off from advancing, so it ends the loop. Anything after a
            // broken message is dropped, and events already read are kept.
            if (size < 12 || off + size > end) break // broken message ends the stream
            // Only messages whose u16 at offset 4 is 0x0004 are kept. Other messages are still
            // stepped over by their size.
            if (Ptp.u16(buffer, off + 4) == 0x0004) {
                // At most three u32 params are kept. Size 20 gives 2 params, and sizes 24 and 28
                // both give 3.
                val n = ((size - 12) / 4).toInt().coerceAtMost(3)
                out.add(InterruptEvent(
                    code = Ptp.u16(buffer, off + 6),
                    transactionId = Ptp.u32(buffer, off + 8),
                    params = List(n) { Ptp.u32(buffer, off + 12 + it * 4) },
                ))
            }
            off += size.toInt()
        }
        return out
    }

    private val standardEventNames: Map<Int, String> = mapOf(
        0x4001 to "CancelTransaction", 0x4002 to "ObjectAdded", 0x4003 to "ObjectRemoved",
        0x4004 to "StoreAdded", 0x4005 to "StoreRemoved", 0x4006 to "DevicePropChanged",
        0x4007 to "ObjectInfoChanged", 0x4008 to "DeviceInfoChanged",
        0x4009 to "RequestObjectTransfer", 0x400A to "StoreFull",
        0x400B to "DeviceReset", 0x400C to "StorageInfoChanged",
        0x400D to "CaptureComplete", 0x400E to "UnreportedStatus",
    )

    /** Names a standard event code, leaving other codes hex-only. */
    fun eventLabel(code: Int): String =
        standardEventNames[code]?.let { "$it (${hex(code)})" }
            ?: (if (code >= 0xC000) "vendor event ${hex(code)}" else "event ${hex(code)}")

    /**
     * Tallies a small code → count map; [summary] is the log's one-line
     * event report.
     */
    class EventTally {
        // A TreeMap keeps the summary ordered by ascending event code.
        private val counts = TreeMap<Int, Int>()
        val total: Int get() = counts.values.sum()
        fun add(code: Int) { counts[code] = (counts[code] ?: 0) + 1 }
        fun summary(): String = if (counts.isEmpty()) {
            "no events arrived on the interrupt endpoint"
        } else {
            counts.entries.joinToString(", ") { (code, n) -> "${eventLabel(code)} x$n" }
        }
    }

    /**
     * The DateTime answer is naive wall-clock PTP text, no offset. The raw
     * bytes are logged when it does not parse; the difference assumes the
     * phone's zone.
     */
    fun clockReport(raw: ByteArray?, phoneNowMillis: Long, zone: TimeZone): List<String> {
        if (raw == null) {
            return listOf("Camera clock: not available (the camera does not list DateTime, or did not answer)")
        }
        val text = Ptp.ptpString(raw, 0)?.value
        val cameraMillis = text?.let { parseNaive(it, zone) }
        val cameraLine = if (text == null || cameraMillis == null) {
            "Camera clock: could not read it. Raw: ${rawHex(raw)}"
        } else {
            "Camera clock: $text"
        }
        // cameraLine starts with this text exactly when cameraMillis is null, so the !! below
        // cannot fail.
        if (cameraLine.startsWith("Camera clock: could not")) return listOf(cameraLine)
        // Integer division truncates toward zero: -1500 ms becomes -1 s, and 900 ms becomes 0,
        // which reads as agreement.
        val diffSeconds = (cameraMillis!! - phoneNowMillis) / 1000
        val verdict = when {
            diffSeconds == 0L -> "the camera and the phone agree"
            diffSeconds < 0 -> "the camera is ${-diffSeconds} s behind the phone"
            else -> "the camera is $diffSeconds s ahead of the phone"
        }
        return listOf(
            cameraLine,
            "Phone clock: ${formatPhone(phoneNowMillis, zone)}",
            "Phone time zone: ${zone.id} (${formatOffset(zone.getOffset(phoneNowMillis))})",
            "Difference: $verdict (camera time read as phone local time)",
        )
    }

    private fun parseNaive(text: String, zone: TimeZone): Long? {
        // Any fraction after '.' is dropped.
        val core = text.substringBefore('.')
        // "yyyyMMdd'T'HHmmss" renders as 15 characters. Anything after them, such as a zone
        // suffix, is ignored by the substring below.
        if (core.length < 15) return null
        return try {
            val format = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply {
                timeZone = zone
                // Strict parsing rejects impossible fields such as month 13 instead of rolling
                // them over.
                isLenient = false
            }
            format.parse(core.substring(0, 15))?.time
        } catch (_: Exception) {
            null
        }
    }

    private fun formatPhone(millis: Long, zone: TimeZone): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }
            .format(Date(millis))

    private fun formatOffset(offsetMillis: Int): String {
        // -19800000 ms gives -330 minutes, printed "UTC-05:30". Any seconds in an offset are
        // truncated.
        val minutes = offsetMillis / 60000
        val sign = if (minutes < 0) "-" else "+"
        val a = kotlin.math.abs(minutes)
        return "UTC%s%02d:%02d".format(sign, a / 60, a % 60)
    }

    /** Battery as one required byte. */
    fun batteryText(raw: ByteArray?): String = when {
        raw == null -> "Battery: not available"
        // The answer must be exactly one byte, read unsigned, so 0xFF prints 255 %.
        raw.size == 1 -> "Battery: ${raw[0].toInt() and 0xFF} %"
        else -> "Battery: unexpected answer, raw ${rawHex(raw)}"
    }

    fun parseStorageIds(data: ByteArray): List<Long> = Ptp.parseHandles(data)

    data class StorageInfo(
        val maxBytes: Long,
        val freeBytes: Long,
        val freeImages: Long,
        val description: String,
        val label: String,
    )

    /**
     * StorageInfo body: u16 storage type, u16 filesystem, u16 access, u64
     * max, u64 free, u32 free images, then two PTP strings.
     */
    fun parseStorageInfo(data: ByteArray): StorageInfo? {
        // 26 bytes of fixed fields come first: 2+2+2+8+8+4. At least one more byte is needed for
        // the description string.
        if (data.size < 27) return null
        val description = Ptp.ptpString(data, 26) ?: return null
        // A missing or unreadable label becomes empty, while a missing description fails the whole
        // parse.
        val label = Ptp.ptpString(data, description.next)?.value ?: ""
        return StorageInfo(
            maxBytes = Ptp.u64(data, 6),
            freeBytes = Ptp.u64(data, 14),
            freeImages = Ptp.u32(data, 22),
            description = description.value,
            label = label,
        )
    }

    fun storageLines(id: Long, info: StorageInfo): List<String> {
        // A free-image count of all ones is shown as unknown, not as a number.
        val images = if (info.freeImages == 0xFFFFFFFFL) "unknown" else info.freeImages.toString()
        return listOf(
            "Storage ${hex32(id)}: label \"${info.label}\", description \"${info.description}\"",
            "Storage ${hex32(id)}: ${info.maxBytes} bytes total, ${info.freeBytes} bytes free, $images free images",
        )
    }

    // --- operator capture -----------------------------------------------------

    /** The closed answer set for the screen question. */
    enum class ScreenAnswer(val label: String, val sonyLabel: String) {
        CAME_BACK("Screen came back", "Looks normal"),
        STILL_DARK("Still dark", "Dark or says connecting"),
        OTHER("Something else", "Something else"),
        ;
        fun label(maker: Maker): String = if (maker == Maker.SONY) sonyLabel else label
    }

    /** The question the tester answers about the shutter. */
    const val SHUTTER_WORKS_QUESTION = "The shutter works while the cable is connected"

    /** The tester's screen-answer line, note stored verbatim. */
    fun screenAnswerLine(step: String, answer: ScreenAnswer, note: String, maker: Maker = Maker.NIKON): String {
        val noteText = note.trim()
        // A note that is blank after trimming adds no suffix.
        val noteSuffix = if (noteText.isEmpty()) "" else " (note: $noteText)"
        return "screen after $step: ${answer.label(maker)}$noteSuffix"
    }

    /** The screen question wording the panel asks. */
    fun screenQuestion(step: String, maker: Maker): String = if (maker == Maker.SONY) {
        "What does the back of the camera show after \"$step\"?"
    } else {
        "What did the back of the camera do after \"$step\"?"
    }

    /**
     * The tester's answer to [SHUTTER_WORKS_QUESTION]. [state] is an optional
     * short note from the tester.
     */
    fun shutterWorksLine(works: Boolean, state: String? = null): String {
        val answer = if (works) "YES" else "NO"
        val trimmed = state?.trim()
        val note = if (trimmed.isNullOrEmpty()) "" else " (state: $trimmed)"
        // "The shutter..." becomes "the shutter..." so the question reads mid-sentence.
        val question = SHUTTER_WORKS_QUESTION.replaceFirstChar { it.lowercase() }
        return "tester answer, $question: $answer$note"
    }

    /**
     * The operator's free text as one line: line breaks become " | " and the
     * text is cut to [SETTINGS_NOTE_MAX] characters. Empty is logged as
     * "(none written)".
     */
    fun settingsNoteLine(note: String): String {
        // This trims first, then collapses each run of line breaks and the whitespace around it:
        // "a \n\n b" becomes "a | b".
        val oneLine = note.trim().replace(Regex("\\s*[\\r\\n]+\\s*"), " | ")
        // The cut comes after the replacement, so " | " separators count toward the 500
        // characters. Text that is empty after trimming logs "(none written)".
        return "Camera settings note: ${oneLine.take(SETTINGS_NOTE_MAX).ifEmpty { "(none written)" }}"
    }

    const val SETTINGS_NOTE_MAX = 500

    /**
     * The log file header: identity and context, then the settings note and
     * the USB devices seen.
     */
    fun logHeader(
        appBuild: String,
        androidVersion: String,
        phoneModel: String,
        cameraName: String,
        settingsNote: String = "",
        usbLines: List<String> = emptyList(),
    ): List<String> = buildList {
        add("SMP Labs camera experiment log")
        add("App build: $appBuild")
        add("Android: $androidVersion")
        add("Phone: $phoneModel")
        add("Camera: $cameraName")
        add(settingsNoteLine(settingsNote))
        if (usbLines.isNotEmpty()) {
            add("USB devices seen:")
            usbLines.forEach { add("  $it") }
        }
        // The trailing empty line separates the header from the entries that follow.
        add("")
    }

    /** The log word for one transaction result. */
    fun responseText(code: Int?, error: Throwable?): String = when {
        // A thrown error outranks any response code.
        error != null -> "error ${error.message ?: error.toString()}"
        code == null -> "no response"
        code == 0x2001 -> "OK (0x2001)"
        else -> "response ${hex(code)}"
    }

    fun hex(v: Int): String = "0x%04X".format(v)
    fun hex32(v: Long): String = "0x%08X".format(v)
    fun hexList(values: List<Int>): String =
        if (values.isEmpty()) "(none)" else values.joinToString(", ") { hex(it) }

    /** Raw bytes as hex, cut after [limit] bytes. */
    fun rawHex(data: ByteArray, limit: Int = 64): String {
        val text = data.take(limit).joinToString(" ") { "%02X".format(it) }
        // 100 bytes with the default limit print the first 64 followed by "... (100 bytes)".
        return if (data.size > limit) "$text ... (${data.size} bytes)" else text
    }

    /** Grep-able telemetry line every experiment writes. */
    fun telemetryLine(step: String): String = "NIKON-EXP $step"

    private const val SONY_EVENTS_NAMED_IN_FULL = 6
}
