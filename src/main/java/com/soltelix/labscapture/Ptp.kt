package com.soltelix.labscapture

import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * PTP (ISO 15740), as spoken by Canon EOS cameras over USB.
 *
 * This object is pure: bytes in, bytes out, no Android, no USB, no I/O.
 *
 * All fields are little-endian, per the standard.
 */
object Ptp {

    const val CONTAINER_COMMAND = 1
    const val CONTAINER_DATA = 2
    const val CONTAINER_RESPONSE = 3
    const val CONTAINER_EVENT = 4

    /** 12-byte header: length, type, code, transaction id. */
    const val HEADER_BYTES = 12

    // --- Operations -------------------------------------------------------

    const val OP_GET_DEVICE_INFO = 0x1001
    const val OP_OPEN_SESSION = 0x1002
    const val OP_CLOSE_SESSION = 0x1003
    const val OP_GET_STORAGE_IDS = 0x1004
    const val OP_GET_STORAGE_INFO = 0x1005
    const val OP_GET_OBJECT_HANDLES = 0x1007
    const val OP_GET_OBJECT_INFO = 0x1008
    const val OP_GET_OBJECT = 0x1009
    const val OP_GET_PARTIAL_OBJECT = 0x101B

    // Canon EOS vendor operations.
    const val OP_CANON_SET_REMOTE_MODE = 0x9114
    const val OP_CANON_SET_EVENT_MODE = 0x9115
    const val OP_CANON_GET_EVENT = 0x9116
    const val OP_CANON_REMOTE_RELEASE_ON = 0x9128
    const val OP_CANON_KEEP_DEVICE_ON = 0x911D

    const val OP_CANON_REMOTE_RELEASE_OFF = 0x9129
    const val OP_CANON_SET_REQUEST_OLC_INFO_GROUP = 0x913D

    // Canon device properties: remaining shots on the card, battery level.
    const val PROP_AVAILABLE_SHOTS = 0xD011L
    const val PROP_BATTERY_POWER = 0xD002L

    // --- Responses --------------------------------------------------------

    const val RESPONSE_OK = 0x2001
    const val RESPONSE_DEVICE_BUSY = 0x2019

    // --- Events -----------------------------------------------------------

    const val REC_OBJECT_ADDED_EX = 0xC181L
    const val REC_OBJECT_ADDED_EX_64 = 0xC1A7L
    const val REC_REQUEST_OBJECT_TRANSFER = 0xC186L
    const val REC_REQUEST_OBJECT_TRANSFER_64_LFN = 0xC1B8L
    const val REC_CAMERA_STATUS_CHANGED = 0xC18BL
    const val REC_WILL_SOON_SHUTDOWN = 0xC18DL
    const val REC_PROP_VALUE_CHANGED = 0xC189L

    // Object format codes.
    const val FORMAT_ASSOCIATION = 0x3001   // folder
    const val FORMAT_JPEG = 0x3801

    // --- Construction -----------------------------------------------------

    /** Command container: the header, then one 32-bit word per param. */
    fun commandContainer(opcode: Int, transactionId: Int, params: List<Long> = emptyList()): ByteArray {
        // Length includes the header: two params give 12 + 8 = 20.
        val length = HEADER_BYTES + 4 * params.size
        val out = ByteArray(length)
        var o = 0
        putU32(out, o, length.toLong()); o += 4
        putU16(out, o, CONTAINER_COMMAND); o += 2
        putU16(out, o, opcode); o += 2
        // Only the low 32 bits are written, so a negative id goes out with the same bits as its
        // unsigned value.
        putU32(out, o, transactionId.toLong()); o += 4
        for (p in params) {
            putU32(out, o, p); o += 4
        }
        return out
    }

    // --- Little-endian primitives ----------------------------------------

    fun putU16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v and 0xFF).toByte()
        b[o + 1] = (v ushr 8 and 0xFF).toByte()
    }

    fun putU32(b: ByteArray, o: Int, v: Long) {
        b[o] = (v and 0xFF).toByte()
        b[o + 1] = (v ushr 8 and 0xFF).toByte()
        b[o + 2] = (v ushr 16 and 0xFF).toByte()
        b[o + 3] = (v ushr 24 and 0xFF).toByte()
    }

    fun u16(b: ByteArray, o: Int): Int {
        // Out-of-range reads give 0, the same as a real zero field. This holds for `u32` and `u64`
        // too.
        if (o < 0 || b.size < o + 2) return 0
        return (b[o].toInt() and 0xFF) or (b[o + 1].toInt() and 0xFF shl 8)
    }

    fun u32(b: ByteArray, o: Int): Long {
        if (o < 0 || b.size < o + 4) return 0
        // Each byte is masked before shifting, so there is no sign extension. All-ones bytes read
        // as 4294967295, never -1.
        return (b[o].toLong() and 0xFF) or
            (b[o + 1].toLong() and 0xFF shl 8) or
            (b[o + 2].toLong() and 0xFF shl 16) or
            (b[o + 3].toLong() and 0xFF shl 24)
    }

    fun u64(b: ByteArray, o: Int): Long {
        if (o < 0 || b.size < o + 8) return 0
        var v = 0L
        // Walks from the last byte to the first, so byte 7 ends up in the top bits. A set high bit
        // gives a negative Long.
        for (i in 7 downTo 0) {
            v = (v shl 8) or (b[o + i].toLong() and 0xFF)
        }
        return v
    }

    /** Null-terminated string, as carried in Canon event records. `limit`
     *  counts the bytes from `o` to the record's end, so a field ending flush
     *  against it still stops. */
    fun cString(b: ByteArray, o: Int, limit: Int): String {
        if (o < 0 || o >= b.size) return ""
        // `limit` is the record size minus the field offset, so it can be negative on a short
        // record. `max(0, ...)` then makes `end == o` and the name comes back empty.
        val end = min(b.size, o + max(0, limit))
        var i = o
        while (i < end && b[i] != 0.toByte()) i++
        return String(b, o, i - o, Charsets.UTF_8)
    }

    /** PTP string: one length byte (in chars, counting the terminator), then
     *  UTF-16LE. Length byte 0 gives an empty string. */
    fun ptpString(b: ByteArray, offset: Int): PtpString? {
        if (offset < 0 || offset >= b.size) return null
        val chars = b[offset].toInt() and 0xFF
        // The count includes the terminator. "A" is stored as length byte 2 followed by 41 00 00
        // 00, so `next` is offset + 5.
        val byteEnd = offset + 1 + chars * 2
        if (byteEnd > b.size) return null
        val sb = StringBuilder()
        var i = offset + 1
        repeat(chars) {
            val ch = u16(b, i)
            i += 2
            // NUL code units are dropped, terminator included, rather than ending the string.
            if (ch != 0) sb.append(ch.toChar())
        }
        return PtpString(sb.toString(), byteEnd)
    }

    data class PtpString(val value: String, val next: Int)

    // --- Parsing ----------------------------------------------------------

    fun responseCode(response: ByteArray?): Int? =
        if (response == null || response.size < 8) null else u16(response, 6)

    /** GetObjectHandles data: u32 count, then count × u32 handle. */
    fun parseHandles(data: ByteArray): List<Long> {
        if (data.size < 4) return emptyList()
        /**
         * Counts at or above 2^31 turn negative in `toInt()`, and `max(0, n)` then reads no
         * handles.
         */
        val n = u32(data, 0).toInt()
        /**
         * The initial capacity is capped so a bogus count can't force a huge allocation. The list
         * still grows past 65536 if the data really holds more.
         */
        val out = ArrayList<Long>(max(0, min(n, 65536)))
        var o = 4
        repeat(max(0, n)) {
            if (o + 4 > data.size) return out  // truncated list: take what's whole
            out.add(u32(data, o))
            o += 4
        }
        return out
    }

    /**
     * ObjectInfo is 52 bytes of fixed fields, then PTP strings; format, size,
     * filename and capture date are all we keep.
     */
    fun parseObjectInfo(data: ByteArray): ObjectInfo? {
        // Needs at least one byte past the fixed fields for the filename's length byte. A missing
        // or unparseable date still yields an ObjectInfo.
        if (data.size <= 52) return null
        val format = u16(data, 4)
        val size = u32(data, 8)          // full size for files under 4 GB
        // Then PTP strings back to back: filename first, capture date next.
        var o = 52
        val filename = ptpString(data, o) ?: return null
        o = filename.next
        // The next string is capture date, PTP form: YYYYMMDDTHHMMSS.
        val captured = ptpString(data, o)?.value?.let(::parsePtpDate)
        return ObjectInfo(format, size, filename.value, captured)
    }

    data class ObjectInfo(
        val format: Int,
        val size: Long,
        val name: String,
        // PTP capture date, parsed. Null when the camera didn't record one
        // or it didn't parse.
        val capturedMillis: Long?,
    )

    /** Parses PTP's `YYYYMMDDTHHMMSS.s` (fraction and offset optional). */
    fun parsePtpDate(raw: String): Long? {
        val core = raw.substringBefore('.')
        if (core.length < 15) return null
        return try {
            // Reads the time in the device's default zone, and only the first 15 characters are
            // used, so any offset is ignored. SimpleDateFormat is lenient by default, so
            // out-of-range fields roll over instead of failing.
            java.text.SimpleDateFormat("yyyyMMdd'T'HHmmss", java.util.Locale.US)
                .parse(core.substring(0, 15))?.time
        } catch (e: Exception) {
            null
        }
    }

    // --- Events -----------------------------------------------------------

    data class NewObject(val handle: Long, val format: Int, val size: Long, val name: String, val storageId: Long)

    data class PropChange(val code: Long, val value: Long)

    /**
     * Canon event data holds several records packed back to back. Each
     * record is `size / code / params...`; the ones that announce a new
     * file carry the handle up front.
     */
    data class Events(
        val objects: List<NewObject>,
        val codes: List<Long>,
        val props: List<PropChange>,
    ) {
        /**
         * Emptiness goes by codes, so a blob holding only status records is not empty.
         */
        val isEmpty: Boolean get() = codes.isEmpty()
    }

    fun parseEvents(blob: ByteArray): Events {
        val objects = mutableListOf<NewObject>()
        val codes = mutableListOf<Long>()
        val props = mutableListOf<PropChange>()
        var o = 0
        var guard = 0
        // Three exits keep this loop finite: a size below 8 would never move `o` forwards, a zero
        // code ends the list, and a record running past the blob's end is dropped with everything
        // after it. The guard caps a blob at 512 records.
        while (o + 8 <= blob.size && guard < 512) {
            guard++
            val size = u32(blob, o).toInt()
            val code = u32(blob, o + 4)
            if (size < 8 || code == 0L || o + size > blob.size) break
            // Every well-formed record's code is kept, including codes with no branch below, such
            // as camera-status or shutdown records.
            codes.add(code)
            when (code) {
                REC_OBJECT_ADDED_EX ->
                    // handle @8, storage @12, format @16, size @28, name @40
                    objects.add(NewObject(u32(blob, o + 8), u16(blob, o + 16), u32(blob, o + 28),
                        cString(blob, o + 40, size - 40), u32(blob, o + 12)))
                REC_OBJECT_ADDED_EX_64 ->
                    // handle @8, storage @12, format @16, size @28, name @44
                    objects.add(NewObject(u32(blob, o + 8), u16(blob, o + 16), u32(blob, o + 28),
                        cString(blob, o + 44, size - 44), u32(blob, o + 12)))
                REC_REQUEST_OBJECT_TRANSFER ->
                    // handle @8, format @12, size @20, name @28
                    objects.add(NewObject(u32(blob, o + 8), u16(blob, o + 12), u32(blob, o + 20),
                        cString(blob, o + 28, size - 28), 0))
                REC_REQUEST_OBJECT_TRANSFER_64_LFN ->
                    // handle @8, format @12, size @20; the name is not read
                    objects.add(NewObject(u32(blob, o + 8), u16(blob, o + 12), u32(blob, o + 20), "", 0))
                REC_PROP_VALUE_CHANGED ->
                    // property @8, value @12
                    props.add(PropChange(u32(blob, o + 8), u32(blob, o + 12)))
            }
            o += size  // advancing past each record is how the next one stays findable
        }
        return Events(objects, codes, props)
    }

    /**
     * PROP_AVAILABLE_SHOTS reads 0xFFFFFFFF when the body doesn't have an
     * answer; that and out-of-range values give null.
     */
    fun plausibleShotCount(raw: Long): Int? =
        if (raw == 0xFFFFFFFFL || raw <= 0 || raw >= 1_000_000) null else raw.toInt()

    // --- Decisions that are easy to get wrong -----------------------------

    /**
     * What a file *is* to us from its name.
     */
    fun isJpegFilename(name: String?): Boolean {
        // Locale.US keeps lowercasing independent of the device language. Under a Turkish locale,
        // for example, "I" would not become "i".
        val n = name?.lowercase(Locale.US) ?: return false
        return n.endsWith(".jpg") || n.endsWith(".jpeg")
    }

    fun isRawFilename(name: String?): Boolean {
        val n = name?.lowercase(Locale.US) ?: return false
        return listOf(".cr2", ".cr3", ".crw", ".nef", ".nrw", ".arw",
                      ".raf", ".orf", ".rw2", ".dng").any(n::endsWith)
    }

    /**
     * One-line summary of an import. When photos were skipped for landing
     * outside the import window, the line says so.
     */
    fun importSummary(total: Int, imported: Int, alreadyHere: Int, outsideWindow: Int): String = buildString {
        if (total == 0) {
            append("Nothing on the card to import.")
            return@buildString
        }
        val head = buildList {
            // Example: total 10, imported 1, alreadyHere 3 gives "1 photo imported, 3 already here
            // of 10 on the card."
            add(if (imported == 0) "No new photos" else "$imported photo${if (imported == 1) "" else "s"} imported")
            if (alreadyHere > 0) add("$alreadyHere already here")
            if (outsideWindow > 0) add("$outsideWindow outside the time window")
        }
        append(head.joinToString(", "))
        append(" of $total on the card.")
    }

    /**
     * Identify a file without reading its bytes: name plus size. A missing
     * name counts as "unnamed".
     */
    fun fingerprint(name: String?, size: Long): String = "${name ?: "unnamed"}|$size"

    /**
     * Example: "IMG_0001.JPG" of 5242880 bytes gives "IMG_0001.JPG|5242880". legacyFingerprint
     * cuts at the first '|', which also cuts a name that itself contains one.
     */
    fun fingerprintOf(info: ObjectInfo): String = fingerprint(info.name, info.size)

    /** The form older records used: the name alone, before the size was part of it. */
    fun legacyFingerprint(fp: String): String = fp.substringBefore('|')

    /**
     * The frame number of a Sony file (`DSC01234.JPG`, or `_DSC01234.JPG` when shot in
     * Adobe RGB), so one frame matches under either name. Null for other names.
     */
    fun sonyFrameId(name: String): String? =
        SONY_FRAME.matchEntire(name.substringBeforeLast('.').uppercase(Locale.US))?.groupValues?.get(1)

    /** One Sony frame of one size, whatever name it was reported under. */
    fun sonyFrameKey(name: String, size: Long): String? = sonyFrameId(name)?.let { "$it|$size" }

    /**
     * The whole stem must match after the extension is dropped and the name uppercased.
     * "_DSC01234.jpg" and "DSC01234.JPG" both give "01234".
     */
    private val SONY_FRAME = Regex("_?DSC(\\d{4,5})")

    // --- Import window ----------------------------------------------------

    /**
     * Which photos on the card an import considers, by capture time.
     */
    sealed class ImportWindow {
        /** Everything on the card, whatever time it says. */
        data object FullCard : ImportWindow()

        /** Forwards from the previous import. */
        data object SinceLastImport : ImportWindow()

        // The multiplication is done in Long, so large counts don't overflow Int. Hours(24) gives
        // now - 86,400,000.
        data class Hours(val hours: Int) : ImportWindow()

        data class Days(val days: Int) : ImportWindow()

        /** Lower bound as epoch ms, or null for the whole card. With no
         *  previous import there's nothing to go forwards from: everything. */
        fun earliest(lastImportedAtMillis: Long?, now: Long = System.currentTimeMillis()): Long? = when (this) {
            FullCard -> null
            /**
             * With no previous import this is null, which means the whole card.
             */
            SinceLastImport -> lastImportedAtMillis
            is Hours -> now - hours * 3_600_000L
            is Days -> now - days * 86_400_000L
        }

        // "Today" is Days(1), a rolling 24 hours back from now, not since midnight.
        val label: String get() = when (this) {
            FullCard -> "Full card"
            SinceLastImport -> "Since the last import"
            is Hours -> "Last $hours hours"
            is Days -> if (days == 1) "Today" else "Last $days days"
        }
    }

    /** Capture time for display, or "unknown" when there is none. */
    fun describeTime(millis: Long?): String =
        if (millis == null) "unknown" else java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
            .format(java.util.Date(millis))

    /** Why a command was refused, for the sentence that reaches the user. */
    fun describeResponse(code: Int?): String = when (code) {
        // Null comes from responseCode when the response is missing or shorter than 8 bytes.
        null -> "no response"
        RESPONSE_OK -> "OK"
        RESPONSE_DEVICE_BUSY -> "DeviceBusy (0x2019)"
        0x2002 -> "GeneralError (0x2002)"
        0x2003 -> "SessionNotOpen (0x2003)"
        0x2005 -> "OperationNotSupported (0x2005)"
        0x2009 -> "InvalidObjectHandle (0x2009)"
        0x201E -> "InvalidParentObject (0x201E)"
        else -> "0x%04X".format(code)
    }
}
