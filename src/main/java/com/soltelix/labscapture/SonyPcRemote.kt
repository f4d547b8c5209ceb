package com.soltelix.labscapture

/**
 * The Sony PC Remote protocol: its wire formats, and the gate every Sony command passes
 * before it is sent.
 *
 * Everything here is pure: bytes in, numbers and structures out, no USB call.
 */
@Suppress("TooManyFunctions")
object SonyPcRemote {
    // ---- Opcodes.
    const val OP_SDIO_CONNECT = 0x9201        // the connect handshake, sent in three phases
    const val OP_GET_EXT_DEVICE_INFO = 0x9202 // the property/control code lists the camera admits to
    const val OP_GET_ALL_PROP_INFO = 0x9209   // the whole property table in one reply
    const val OP_GET_OBJECT_INFO = 0x1008
    const val OP_GET_OBJECT = 0x1009

    // ---- Property codes (0xD2xx).
    const val PROP_SHOOTING_FILE_INFO = 0xD215 // u16: 0x8000 flag + count of files waiting
    const val PROP_SAVE_DESTINATION = 0xD222   // 0x0001 PC / 0x0010 camera / 0x0011 both
    const val PROP_BATTERY = 0xD218
    const val PROP_CLOCK = 0xD223

    // ---- Save destination values.
    const val SAVE_PC_ONLY = 0x0001 // would remove the shot from the camera
    const val SAVE_CAMERA_ONLY = 0x0010 // nothing is sent to the phone
    const val SAVE_BOTH = 0x0011 // the only permitted download setting

    // ---- ObjectInfo formats.
    const val FORMAT_JPEG = 0x3801
    const val FORMAT_RAW = 0xB101 // the ARW
    const val FORMAT_HEIF = 0xB110

    /** The parameter sets 0x9201 may be sent with: the three connect phases. */
    val connectPhases: List<List<Long>> = listOf(listOf(1, 0, 0), listOf(2, 0, 0), listOf(3, 0, 0))

    /** The properties whose values the panel decodes and reports by name. */
    val watchedProperties: List<Int> = listOf(0xD215, 0xD222, 0xD218, 0xD191 + 0x92)

    /** The parameter shapes 0x9202 may be sent with. */
    const val EXT_INFO_PARAM_CURRENT = 0x012CL
    const val EXT_INFO_PARAM_OLDER = 0x00C8L // the older parameter value for the same read
    val extInfoShapes: List<List<Long>> = listOf(
        listOf(EXT_INFO_PARAM_CURRENT),
        listOf(EXT_INFO_PARAM_CURRENT, EXT_INFO_FLAG_PROPERTY_OPTION),
        listOf(EXT_INFO_PARAM_OLDER),
    )

    /** Optional second parameter of the 0x9202 read. */
    const val EXT_INFO_FLAG_PROPERTY_OPTION = 0x0001L

    /** Limits for repeated 0x9202 reads. */
    const val EXT_INFO_MAX_TRIES = 20
    const val EXT_INFO_SILENT_LIMIT = 2
    const val EXT_INFO_BUDGET_MILLIS = 15_000L

    /** Hard cap on the size of one download. */
    const val MAX_DOWNLOAD_BYTES = 64 * 1024 * 1024L

    /** Free space a download needs on top of the shot itself. */
    const val SPACE_MARGIN_BYTES = 16 * 1024 * 1024L

    /** How long a full read of the property table is trusted after it. */
    const val FRESH_READ_MILLIS = 10_000L

    /** The handle of the shot waiting on the camera, the only one 0x1008 and 0x1009 may be sent with. */
    const val WAITING_SHOT_HANDLE = 0xFFFFC001L

    /** A parameter shape as text, in parentheses. */
    fun shapeText(shape: List<Long>): String =
        "(" + shape.joinToString(", ") { NikonExperiments.hex(it.toInt()) } + ")"

    // ---- Operation gating -------------------------------------------------------------

    /** Free space needed to download a shot of the given size. */
    fun spaceNeededFor(shotBytes: Long): Long = SPACE_MARGIN_BYTES + shotBytes

    /**
     * Decides whether a command may be sent to a Sony: only known opcodes, each with its
     * own fixed parameters, and never with outgoing data.
     */
    fun gate(
        opcode: Int,
        params: List<Long>,
        outDataSize: Int?,
        allowDownload: Boolean,
        outData: ByteArray? = null,
    ): NikonExperiments.Gate {
        // This check comes before any opcode is considered. Any non-null size is refused,
        // including zero.
        if (outDataSize != null) {
            return NikonExperiments.Gate.Refused(
                "A Sony is only sent reads, and a read carries no data.",
            )
        }
        // The allowed list is checked before the opcode-specific rules below. An opcode in that
        // list is allowed with any parameters.
        if (opcode in NikonExperiments.sonyAllowedOpcodes) return NikonExperiments.Gate.Allowed
        val name = NikonExperiments.hex(opcode)
        return when (opcode) {
            // Exactly one parameter, equal to WAITING_SHOT_HANDLE, is allowed.
            OP_GET_OBJECT_INFO -> if (params == listOf(WAITING_SHOT_HANDLE)) {
                NikonExperiments.Gate.Allowed
            } else {
                wrongParameters(name, "the single parameter 0xFFFFC001", params)
            }
            OP_GET_OBJECT -> when {
                // Permission is checked before the parameters. Without it, GetObject gets this
                // reason even when its parameters are also wrong.
                !allowDownload -> NikonExperiments.Gate.Refused(
                    "$name (GetObject) is sent only by the download step, after its confirmation.",
                )
                params != listOf(WAITING_SHOT_HANDLE) ->
                    wrongParameters(name, "the single parameter 0xFFFFC001", params)
                else -> NikonExperiments.Gate.Allowed
            }
            // This is list equality against each phase, so order and length must match exactly.
            OP_SDIO_CONNECT -> if (params in connectPhases) {
                NikonExperiments.Gate.Allowed
            } else {
                wrongParameters(name, "the parameters 1,0,0 or 2,0,0 or 3,0,0", params)
            }
            OP_GET_EXT_DEVICE_INFO -> if (params in extInfoShapes) {
                NikonExperiments.Gate.Allowed
            } else {
                wrongParameters(
                    name, "the single parameter 0x012C, the two parameters 0x012C,0x0001, or " +
                        "the single parameter 0x00C8", params,
                )
            }
            OP_GET_ALL_PROP_INFO -> if (params.isEmpty()) {
                NikonExperiments.Gate.Allowed
            } else {
                wrongParameters(name, "no parameters", params)
            }
            // These two get a refusal of their own, not the generic one below.
            0x9280, 0x9281 -> NikonExperiments.Gate.Refused(
                "$name is never sent to a Sony over USB: it has dropped a camera in MTP " +
                    "mode into its charge-only mode.",
            )
            else -> NikonExperiments.Gate.Refused(
                "$name is not one of the commands this panel may send to a Sony.",
            )
        }
    }

    private fun wrongParameters(name: String, wanted: String, got: List<Long>): NikonExperiments.Gate =
        NikonExperiments.Gate.Refused(
            "$name may be sent to a Sony only with " + wanted + ", not with " +
                (if (got.isEmpty()) "no parameters" else "the parameters " + got.joinToString(",") { NikonExperiments.hex32(it) }) +
                ".",
        )

    /** Hex dump of a whole blob, uppercase, one space between bytes. */
    fun hexFull(bytes: ByteArray): String {
        // An empty blob gives an empty string. Otherwise three characters are reserved per byte.
        if (bytes.isEmpty()) return ""
        val sb = StringBuilder(bytes.size * 3)
        bytes.forEachIndexed { i, b ->
            if (i > 0) sb.append(' ')
            val v = b.toInt() and 0xFF
            // The mask stops a negative byte from sign-extending, so -1 prints as FF.
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private const val HEX = "0123456789ABCDEF"

    // ---- Handshake ----------------------------------------------------------------------

    /** Whether the handshake steps are offered: not when the camera looks like it is in MTP or PTP mode. */
    fun stepsOffered(verdict: NikonExperiments.SonyModeVerdict): Boolean =
        verdict != NikonExperiments.SonyModeVerdict.LOOKS_LIKE_MTP_OR_PTP

    /** A 0x9202 reply broken down. */
    data class ExtDeviceInfo(
        val version: Int,
        val propertyCodes: List<Int>,
        val controlCodes: List<Int>,
        /** Bytes after the two lists. */
        val trailingBytes: Int,
    )

    /**
     * version(u16), then a u32 count and that many property codes(u16), then a u32 count
     * and that many control codes(u16). Null on anything short or over-long for its own
     * size fields.
     */
    fun parseExtDeviceInfo(data: ByteArray): ExtDeviceInfo? {
        /**
         * Six bytes is the least that holds the u16 version and the first u32 count.
         */
        if (data.size < 6) return null
        val version = Ptp.u16(data, 0)
        val props = readCodes(data, 2) ?: return null
        /**
         * The control list starts where the property list ended.
         */
        val controls = readCodes(data, props.second) ?: return null
        /**
         * Bytes after the control list do not fail the parse; they are only counted.
         */
        return ExtDeviceInfo(
            version = version,
            propertyCodes = props.first,
            controlCodes = controls.first,
            trailingBytes = data.size - controls.second,
        )
    }

    private fun readCodes(data: ByteArray, offset: Int): Pair<List<Int>, Int>? {
        if (offset + 4 > data.size) return null
        val count = Ptp.u32(data, offset)
        // The count is a u32 read as a Long, so it is checked against the bytes left before it is
        // narrowed or used as a capacity. A huge count therefore cannot overflow toInt() or ask
        // for a giant list. With 10 bytes and the list at offset 2, at most (10 - 2 - 4) / 2 = 2
        // codes fit.
        if (count > (data.size - offset - 4) / 2) return null
        val codes = ArrayList<Int>(count.toInt())
        var o = offset + 4
        repeat(count.toInt()) {
            codes.add(Ptp.u16(data, o))
            o += 2
        }
        return codes to o
    }

    /** The reply as log lines: the fields decoded, every code listed, and which watched properties are among them. */
    fun extDeviceInfoLines(info: ExtDeviceInfo): List<String> {
        val propCount = info.propertyCodes.size
        val ctrlCount = info.controlCodes.size
        // Every watched code is listed with "yes" or "no", including the clock.
        val watched = watchedProperties.joinToString(", ") { code ->
            NikonExperiments.hex(code) + " " + if (code in info.propertyCodes) "yes" else "no"
        }
        return listOf(
            "0x9202 reply understood: version ${NikonExperiments.hex(info.version)}, $propCount property " +
                "code${if (propCount == 1) "" else "s"}, $ctrlCount control code${if (ctrlCount == 1) "" else "s"}" +
                if (info.trailingBytes > 0) ", ${info.trailingBytes} bytes after the lists" else "",
            "0x9202 property codes: " + NikonExperiments.hexList(info.propertyCodes),
            "0x9202 control codes: " + NikonExperiments.hexList(info.controlCodes),
            "0x9202 lists the watched properties: $watched",
        )
    }

    // ---- Property table (0x9209) ----------------------------------------------------------

    /**
     * A device property value as its type sends it: the raw bytes always, an integer or
     * string reading when the type allows one, the decoded list when the form has one.
     */
    class SonyProperty(
        val code: Int,
        val dataType: Int,
        val getSet: Int,
        val isEnabled: Int,
        val defaultRaw: ByteArray,
        val currentRaw: ByteArray,
        val formFlag: Int,
        val formText: String,
        val settableValues: List<Long> = emptyList(),
    ) {
        /**
         * The result is null for strings, arrays, 128-bit values and unknown types.
         */
        val number: Long? get() = decodeNumber(dataType, currentRaw)
        val text: String? get() = if (dataType == SONY_STR) Ptp.ptpString(currentRaw, 0)?.value else null

        /** Value text with the hex beside the decimal, or the raw bytes for any datatype the panel cannot decode. */
        fun valueText(): String = describeValue(dataType, currentRaw, decimal = true)

        /** The value without its decimal reading. */
        fun shortText(): String = describeValue(dataType, currentRaw, decimal = false)

        /**
         * Only the datatype and current bytes are compared. The code, default and form are
         * ignored.
         */
        fun sameValueAs(other: SonyProperty): Boolean =
            dataType == other.dataType && currentRaw.contentEquals(other.currentRaw)
    }

    /**
     * This is the PTP string datatype code.
     */
    private const val SONY_STR = 0xFFFF

    /** Whether an enumeration form carries two value lists or one. */
    enum class EnumLayout { TWO_LISTS, ONE_LIST }

    private class Value(val raw: ByteArray, val next: Int)
    private class PropertyRead(val property: SonyProperty?, val next: Int, val failure: String?)

    /**
     * One parse pass: the properties that decoded, the offset its walk stopped at, the
     * reason it stopped (null when it read every declared property), and whether it met
     * an enumeration.
     */
    private class Walk(
        val properties: List<SonyProperty>,
        val offset: Int,
        val problem: String?,
        val sawEnum: Boolean,
        val complete: Boolean,
    )

    /**
     * Parse reply: u32 count, then per property:
     *     u16 code, u16 type, u8 GetSet, u8 isEnabled, typed default, typed current,
     *     u8 form flag: 0x00 none, 0x01 range {min,max,step}, 0x02 enumeration {count,values...}.
     *
     * Enumerations are read with two lists first; when that walk met an enumeration or
     * stopped short, the one-list reading is tried too and taken if it ranks higher.
     */
    fun parsePropertyTable(data: ByteArray): PropertyTable {
        /**
         * The declared count is the first u32, and the walk starts at byte 8.
         */
        if (data.size < 8) {
            return PropertyTable(0, emptyList(), false, null,
                "the reply is ${data.size} bytes, shorter than the 8 byte table header", 0, data.size)
        }
        val declared = Ptp.u32(data, 0)
        /**
         * A header count this large is rejected before any walk, so it never drives a 4096-plus
         * loop.
         */
        if (declared > MAX_PLAUSIBLE_PROPERTIES) {
            return PropertyTable(declared, emptyList(), false, null,
                "the header declares $declared properties, which no camera lists, " +
                    "so the reply is not a property table", 0, data.size)
        }
        val current = walk(data, declared, EnumLayout.TWO_LISTS)
        var best = current
        var layout = EnumLayout.TWO_LISTS
        /**
         * A complete walk that met no enumeration is taken without a second pass. The layout only
         * changes how form 0x02 is read, so the second walk could not differ.
         */
        if (current.sawEnum || !current.complete) {
            val fallback = walk(data, declared, EnumLayout.ONE_LIST)
            // The one-list reading must rank strictly higher to replace the two-list one, so a tie
            // keeps TWO_LISTS. Any complete walk scores at least 1,000,000, or 1,000,001 if it
            // ended on the last byte. An incomplete walk scores only its count of decoded
            // properties.
            if (rank(fallback, data.size) > rank(current, data.size)) {
                best = fallback
                layout = EnumLayout.ONE_LIST
            }
        }
        /**
         * Complete means every declared property was read; bytes may still be left after them.
         * PropertyTable.whole is the stricter test that the walk also ended on the last byte.
         */
        val problem = when {
            best.complete -> null
            best.problem != null -> best.problem
            else -> "the reply ended after ${best.properties.size} of $declared properties"
        }
        return PropertyTable(declared, best.properties, best.complete,
            if (best.sawEnum) layout else null, problem, best.offset, data.size)
    }

    /** A complete walk outranks any incomplete one, and one that used the whole reply ranks highest. */
    private fun rank(w: Walk, total: Int): Long =
        if (w.complete) 1_000_000L + (if (w.offset == total) 1 else 0) else w.properties.size.toLong()

    private fun walk(data: ByteArray, declared: Long, layout: EnumLayout): Walk {
        var offset = 8
        val out = ArrayList<SonyProperty>()
        var sawEnum = false
        // The walk stops after the declared count, which is at most 4096. It also stops earlier on
        // the first failed property. Each property is at least 7 bytes, so the walk cannot run
        // past the data either.
        while (out.size < declared) {
            val read = readProperty(data, offset, layout)
            if (read.failure != null) return Walk(out, offset, read.failure, sawEnum, false)
            // A PropertyRead with no failure always carries a property, as readProperty builds it.
            val property = read.property!!
            if (property.formFlag == 0x02) sawEnum = true
            out += property
            offset = read.next
        }
        return Walk(out, offset, null, sawEnum, true)
    }

    /** A header declaring more properties than this is not a property table. */
    private const val MAX_PLAUSIBLE_PROPERTIES = 4096L

    /**
     * The offset 0 is never used, because walk returns as soon as a read fails.
     */
    private fun fail(why: String) = PropertyRead(null, 0, why)

    private fun readProperty(data: ByteArray, start: Int, layout: EnumLayout): PropertyRead {
        if (start + 6 > data.size) {
            return fail("the reply ended inside a property header at byte $start")
        }
        val code = Ptp.u16(data, start)
        val type = Ptp.u16(data, start + 2)
        val getSet = data[start + 4].toInt() and 0xFF
        val isEnabled = data[start + 5].toInt() and 0xFF
        var o = start + 6
        val name = NikonExperiments.hex(code)
        val default = readValue(data, o, type)
            ?: return fail(valueFailure(name, "default value", type, o))
        o = default.next
        val current = readValue(data, o, type)
            ?: return fail(valueFailure(name, "current value", type, o))
        o = current.next
        if (o + 1 > data.size) {
            return fail("the reply ended before the form flag of property $name at byte $o")
        }
        val form = data[o].toInt() and 0xFF
        o += 1
        val offered = ArrayList<Long>()
        val formText = when (form) {
            0x00 -> "no form"
            0x01 -> {
                val min = readValue(data, o, type) ?: return fail(valueFailure(name, "range minimum", type, o))
                val max = readValue(data, min.next, type) ?: return fail(valueFailure(name, "range maximum", type, min.next))
                val step = readValue(data, max.next, type) ?: return fail(valueFailure(name, "range step", type, max.next))
                o = step.next
                "range ${describeValue(type, min.raw, decimal = false)} to " +
                    "${describeValue(type, max.raw, decimal = false)} step " +
                    describeValue(type, step.raw, decimal = false)
            }
            0x02 -> {
                // The layout only affects form 0x02. Ranges and "no form" read the same either
                // way.
                val lists = if (layout == EnumLayout.TWO_LISTS) 2 else 1
                val counts = ArrayList<Int>()
                repeat(lists) { listIndex ->
                    if (o + 2 > data.size) {
                        return fail("the reply ended inside the enumeration of property $name at byte $o")
                    }
                    // The enumeration count is a u16, and each value is bounds-checked by
                    // readValue, so a bad count fails here instead of overreading.
                    val count = Ptp.u16(data, o); o += 2
                    repeat(count) {
                        val value = readValue(data, o, type)
                            ?: return fail(valueFailure(name, "enumeration value", type, o))
                        // Only the first list feeds the settable values. Types with no integer
                        // reading, such as strings and arrays, add nothing.
                        if (listIndex == 0) decodeNumber(type, value.raw)?.let { offered += it }
                        o = value.next
                    }
                    counts += count
                }
                if (lists == 2) {
                    "enumeration, ${counts[0]} settable values and ${counts[1]} supported values"
                } else {
                    "enumeration, ${counts[0]} values"
                }
            }
            else -> return fail("property $name has an unknown form flag 0x%02X at byte ${o - 1}".format(form))
        }
        return PropertyRead(
            SonyProperty(code, type, getSet, isEnabled, default.raw, current.raw, form, formText, offered),
            o, null,
        )
    }

    /** Fixed-size scalar datatypes and their byte width. */
    private fun fixedSize(type: Int): Int? = when (type) {
        0x0001, 0x0002 -> 1 // INT8 / UINT8
        0x0003, 0x0004 -> 2 // INT16 / UINT16
        0x0005, 0x0006 -> 4 // INT32 / UINT32
        0x0007, 0x0008 -> 8 // INT64 / UINT64
        // These 16 bytes are kept whole. decodeNumber returns null for them, and describeValue
        // shows them raw.
        0x0009, 0x000A -> 16 // INT128 / UINT128 (kept whole, not rendered)
        else -> null
    }

    /**
     * One value's bytes copied out, and the offset past it. Null when the datatype is
     * one this decoder does not know or the reply is out of bytes: the caller turns
     * that into a named reason.
     */
    private fun readValue(data: ByteArray, offset: Int, type: Int): Value? {
        // A negative offset is rejected before any indexing.
        if (offset < 0) return null
        fixedSize(type)?.let { width ->
            if (offset + width > data.size) return null
            return Value(data.copyOfRange(offset, offset + width), offset + width)
        }
        if (type == SONY_STR) {
            val s = Ptp.ptpString(data, offset) ?: return null
            // Raw keeps the string's length prefix, so the text getter and describeValue parse it
            // again from offset 0.
            return Value(data.copyOfRange(offset, s.next), s.next)
        }
        // Arrays: u32 count, then that many of the element type.
        if (type in 0x4001..0x400A) {
            // An array type is its element type plus 0x4000. For example, 0x4004 has UINT16
            // elements of 2 bytes.
            val elem = fixedSize(type - 0x4000) ?: return null
            if (offset + 4 > data.size) return null
            val count = Ptp.u32(data, offset)
            // The same bound as the code lists, divided by the element width. Because of it, elem
            // * count.toInt() cannot overflow and end never passes data.size. With 20 bytes left
            // after the count and UINT32 elements, at most 5 values are accepted.
            if (count > (data.size - offset - 4) / elem) return null
            val end = offset + 4 + elem * count.toInt()
            return Value(data.copyOfRange(offset, end), end)
        }
        return null
    }

    /**
     * This separates an unknown datatype from running out of bytes. It tests the same types
     * readValue accepts.
     */
    private fun valueFailure(property: String, what: String, type: Int, offset: Int): String =
        if (fixedSize(type) == null && type != SONY_STR &&
            type !in 0x4001..0x400A
        ) {
            val suffix = "property $property has an unknown data type " +
                NikonExperiments.hex(type) + ", so its " + what + " cannot be read"
            suffix
        } else {
            "the reply ended inside the $what of property $property at byte $offset"
        }

    /**
     * INT128 (0x0009) is not listed; decodeNumber returns before a 16-byte width is ever
     * sign-tested.
     */
    private fun isSigned(type: Int): Boolean = type == 1 || type == 3 || type == 5 || type == 7

    /** Integer value of a scalar whose width this decoder models (<= 8 bytes), else null. */
    private fun decodeNumber(type: Int, raw: ByteArray): Long? {
        val width = fixedSize(type) ?: return null
        // The 128-bit types are read and kept, but they give no number.
        if (width > 8 || raw.size < width) return null
        var v = 0L
        // The bytes are little-endian: 0x34 then 0x12 builds 0x1234.
        for (i in width - 1 downTo 0) v = (v shl 8) or (raw[i].toLong() and 0xFF)
        // Sign-extends the narrower signed types by shifting the value to the top of the Long and
        // back. For INT8 0xFF this gives -1, while UINT8 0xFF stays 255. INT64 and UINT64 need no
        // shift, since all 64 bits are already filled.
        return if (isSigned(type) && width < 8) (v shl (64 - width * 8)) shr (64 - width * 8) else v
    }

    private fun hexOfInt(raw: ByteArray, width: Int): String {
        var v = 0L
        for (i in width - 1 downTo 0) v = (v shl 8) or (raw[i].toLong() and 0xFF)
        // For width 8 a negative Long already gives 16 digits. Narrower values are zero-padded to
        // two digits per byte, so UINT16 0x1F becomes 0x001F.
        val s = java.lang.Long.toHexString(v).uppercase()
        return "0x" + s.padStart(width * 2, '0')
    }

    /**
     * A value as log text: integers as hex with the decimal beside it when wanted,
     * strings quoted, arrays comma separated and capped at 16, and any type this decoder
     * does not model as nothing but its raw bytes.
     */
    private fun describeValue(type: Int, raw: ByteArray, decimal: Boolean): String {
        fixedSize(type)?.let { width ->
            if (raw.size < width) return "raw: " + hexFull(raw)
            if (width > 8) return "raw: " + hexFull(raw)
            val hex = hexOfInt(raw, width)
            if (!decimal) return hex
            // The not-null assertion holds because fixedSize gave a width, the width is at most 8,
            // and raw has that many bytes. These are exactly the conditions decodeNumber checks.
            val n = decodeNumber(type, raw)!!
            // A UINT64 above Long.MAX_VALUE is held as a negative Long. It is printed unsigned, so
            // eight 0xFF bytes show as 18446744073709551615, not -1.
            val dec = if (width == 8 && !isSigned(type)) n.toULong().toString() else n.toString()
            return "$hex ($dec)"
        }
        if (type == SONY_STR) {
            return Ptp.ptpString(raw, 0)?.let { "\"" + it.value + "\"" } ?: ("raw: " + hexFull(raw))
        }
        if (type in 0x4001..0x400A) {
            val elem = fixedSize(type - 0x4000) ?: return "raw: " + hexFull(raw)
            if (raw.size < 4 || elem > 8) return "raw: " + hexFull(raw)
            val count = Ptp.u32(raw, 0).toInt()
            // At most 16 elements are listed. Twenty values show 16 items followed by ", ... (20
            // values)".
            val shown = minOf(count, 16)
            val items = (0 until shown).map { i ->
                hexOfInt(raw.copyOfRange(4 + i * elem, 4 + (i + 1) * elem), elem)
            }
            return "[" + items.joinToString(", ") +
                (if (count > shown) ", ... ($count values)" else "") + "]"
        }
        return "raw: " + hexFull(raw)
    }

    /**
     * The whole property table: the declared count, the properties that decoded, and
     * whether the reply parsed all the way through with nothing left at its end.
     * [layout] is null when no enumeration was met, and otherwise tells which
     * enumeration reading produced the properties above, so the log can name it.
     */
    class PropertyTable(
        val declaredCount: Long,
        val properties: List<SonyProperty>,
        val complete: Boolean,
        val layout: EnumLayout?,
        val problem: String?,
        val bytesUsed: Int,
        val totalBytes: Int,
    ) {
        /**
         * If a code appears twice, the first one wins.
         */
        fun find(code: Int): SonyProperty? = properties.firstOrNull { it.code == code }

        /** True only when every declared property was read and the walk ended exactly at the reply's end. */
        val whole: Boolean get() = complete && bytesUsed == totalBytes
    }

    // ---- Watched properties, decoded ---------------------------------------------------

    /** High bit set plus a count; 0 when nothing is waiting. */
    fun waitingCount(raw: Long): Int {
        // Values outside u16 give 0. 0x8003 gives 3, while 0x8000 (flag with no count) and 0x0003
        // (count with no flag) both give 0.
        if (raw < 0 || raw > 0xFFFF) return 0
        val v = raw.toInt()
        val count = v and 0x7FFF
        // The infix and binds tighter than !=, so the flag test reads as (v and 0x8000) != 0.
        return if (v and 0x8000 != 0 && count >= 1) count else 0
    }

    fun shootingFileInfoText(raw: Long): String {
        // Only the low 16 bits are shown, whatever the Long held.
        val v = (raw and 0xFFFF).toInt()
        val hex = "0x%04X".format(v)
        val count = v and 0x7FFF
        return when {
            v == 0 -> "$hex (no shot waiting)"
            v and 0x8000 != 0 && count == 0 -> "$hex (the waiting flag is set with a count of 0)"
            v and 0x8000 != 0 -> "$hex ($count shot${if (count == 1) "" else "s"} waiting)"
            else -> "$hex (no waiting flag, count $count, not understood)"
        }
    }

    fun saveDestinationText(raw: Long): String = when ((raw and 0xFFFF).toInt()) {
        SAVE_PC_ONLY -> "0x0001 (PC only, the shot is kept on the computer only)"
        SAVE_CAMERA_ONLY -> "0x0010 (camera only, the shot is kept on the camera's card only)"
        SAVE_BOTH -> "0x0011 (PC+Camera, the shot is kept in both places)"
        else -> "0x%04X (not understood)".format((raw and 0xFFFF).toInt())
    }

    private fun watchedName(code: Int): String = when (code) {
        PROP_SHOOTING_FILE_INFO -> "shooting file info"
        PROP_SAVE_DESTINATION -> "save destination"
        PROP_BATTERY -> "battery"
        PROP_CLOCK -> "clock"
        else -> "property"
    }

    /** The watched properties in report text: decoded where the meaning is known, the raw value elsewhere. */
    fun watchedValueText(code: Int, p: SonyProperty): String = when (code) {
        // A value with no integer reading falls back to its generic text.
        PROP_SHOOTING_FILE_INFO -> p.number?.let(::shootingFileInfoText) ?: p.valueText()
        PROP_SAVE_DESTINATION -> p.number?.let(::saveDestinationText) ?: p.valueText()
        PROP_BATTERY -> p.number?.let {
            // A battery value outside 0 to 100 is shown raw, with a note.
            if (it in 0L..100L) "$it %" else p.valueText() + " (not a percent)"
        } ?: p.valueText()
        PROP_CLOCK -> p.text ?: p.valueText()
        else -> p.valueText()
    }

    /** Compact value text, by the same decode rules. */
    fun watchedShortText(code: Int, p: SonyProperty): String = when (code) {
        PROP_BATTERY -> p.number?.let { if (it in 0L..100L) "$it %" else p.shortText() } ?: p.shortText()
        PROP_CLOCK -> p.text ?: p.shortText()
        else -> p.shortText()
    }

    fun watchedLine(code: Int, property: SonyProperty?): String {
        val label = NikonExperiments.hex(code) + " " + watchedName(code)
        return if (property == null) label + ": not offered by this body"
        else label + ": " + watchedValueText(code, property)
    }

    // ---- Download safety ----------------------------------------------------------------------

    sealed class DownloadGuard {
        data object Allowed : DownloadGuard()

        /** The download may run, with this warning shown first. */
        data class Warned(val warning: String) : DownloadGuard()

        /** The download is refused, for this reason. */
        data class Refused(val reason: String) : DownloadGuard()
    }

    /** What the reads of the property table say about the save destination. */
    private sealed class SaveEvidence {
        /** A read to act on; [earlierByMillis] is set when an earlier full read stands in for a latest read cut short. */
        class Known(val fact: ReadFact, val earlierByMillis: Long?) : SaveEvidence()
        class Unknown(val reason: String) : SaveEvidence()
    }

    /**
     * The latest read when it is conclusive; otherwise the last full read, if it came at
     * most [FRESH_READ_MILLIS] before the latest one.
     */
    private fun saveEvidence(status: SonyRemoteStatus): SaveEvidence {
        val latest = status.lastAttempt
            ?: return SaveEvidence.Unknown("No read of the camera's property table has come back yet.")
        // A conclusive latest read is used as is, with no age attached.
        if (latest.conclusive) return SaveEvidence.Known(latest, null)
        val why = latest.problem ?: "it did not reach the end"
        val what = "The latest read of the camera's property table was cut short ($why)"
        val whole = status.lastWhole
            ?: return SaveEvidence.Unknown("$what, and there has been no read of it in full.")
        // The age is the latest read's time minus the last full read's time. At 25,000 ms and
        // 18,000 ms it is 7,000 and the full read is used. A negative age, where the full read
        // came after, is not in range and gives Unknown.
        val age = latest.atMillis - whole.atMillis
        return if (age in 0..FRESH_READ_MILLIS) {
            SaveEvidence.Known(whole, age)
        } else {
            SaveEvidence.Unknown(
                "$what, and the last read in full was " + words(age) + " before it, " +
                    "too long ago to rely on (a reading is trusted for " +
                    words(FRESH_READ_MILLIS) + " after it).",
            )
        }
    }

    private fun words(millis: Long): String {
        val s = millis / 1000
        // Seconds are truncated. 999 ms gives "under a second", 1,500 gives "1 second", and 2,000
        // gives "2 seconds".
        return if (millis < 1000) "under a second" else "$s second${if (s == 1L) "" else "s"}"
    }

    fun savesToComputerOnly(status: SonyRemoteStatus): Boolean =
        (saveEvidence(status) as? SaveEvidence.Known)?.fact?.let {
            // An Unknown evidence makes the chain null, and comparing with true turns that into
            // false.
            it.saveDestinationListed && it.saveDestination == SAVE_PC_ONLY
        } == true

    fun savesToBothPlaces(status: SonyRemoteStatus): Boolean =
        (saveEvidence(status) as? SaveEvidence.Known)?.fact?.let {
            it.saveDestinationListed && it.saveDestination == SAVE_BOTH
        } == true

    /**
     * Whether a shot may be downloaded: only when the camera saves to PC+Camera; with a
     * warning when the body does not report its save destination at all.
     */
    fun downloadGuard(status: SonyRemoteStatus): DownloadGuard {
        // The order matters. A missing handshake is reported before a wedged state, and both
        // before the save destination is looked at.
        if (!status.handshakeRan) {
            return DownloadGuard.Refused(
                "Run the Sony remote handshake first, so the camera's save destination can be read.",
            )
        }
        // A non-null wedged value is itself the refusal reason.
        status.wedged?.let { return DownloadGuard.Refused(it) }
        val e = saveEvidence(status)
        if (e is SaveEvidence.Unknown) {
            return DownloadGuard.Refused(
                "The camera's save destination (0xD222) could not be read in full, so the " +
                    "download is refused: the app will not guess where this camera keeps a " +
                    "shot. ${e.reason} Run the handshake again, then try once more.",
            )
        }
        // The cast cannot fail, since Unknown returned just above.
        val known = e as SaveEvidence.Known
        val table = known.fact
        val earlier = known.earlierByMillis?.let {
            " (This comes from the last read of the table in full, ${words(it)} before the " +
                "latest read, which was cut short.)"
        } ?: ""
        // A listed destination decides the result on its own. Only PC+Camera is allowed, and every
        // other value, including an unreadable one, is refused.
        if (table.saveDestinationListed) {
            // The value may be null, and null falls to the else branch as "an unreadable value".
            return when (val v = table.saveDestination) {
                SAVE_BOTH -> DownloadGuard.Allowed
                SAVE_PC_ONLY -> DownloadGuard.Refused(
                    "The camera is set to save to the computer only, and a download then removes " +
                        "the shot from the camera. Set its save destination to PC+Camera, run the " +
                        "handshake again, and use a test shot.$earlier",
                )
                SAVE_CAMERA_ONLY -> DownloadGuard.Refused(
                    "The camera is set to save to its memory card only, so there is nothing to " +
                        "download: it does not send shots to the phone in that setting.$earlier",
                )
                else -> DownloadGuard.Refused(
                    "The camera's save destination reads ${v?.let { "0x%04X".format(it) } ?: "an unreadable value"}, " +
                        "which is not PC+Camera (0x0011), so the download is refused.$earlier",
                )
            }
        }
        // Reached only when the table does not list 0xD222. True means 0x9202 listed it, so it is
        // refused. False or null (0x9202 unread) gives a warning, and only false counts as
        // checked.
        return when (status.extListsSaveDestination) {
            true -> DownloadGuard.Refused(
                "The camera's own property list (0x9202) says it has a save destination (0xD222), " +
                    "but its property table did not report one, so the app cannot tell where it " +
                    "saves. The download is refused.$earlier",
            )
            else -> DownloadGuard.Warned(cannotTellWarning(checked = status.extListsSaveDestination == false) + earlier)
        }
    }

    /** The warning given when the body does not report its save destination. */
    private fun cannotTellWarning(checked: Boolean): String {
        // Checked is true only when 0x9202 was read and left out 0xD222.
        val checkedWhat = if (checked) {
            "its own property list (0x9202) and its property table both leave out the " +
                "save destination setting (0xD222)"
        } else {
            "its property table leaves out the save destination setting (0xD222), and its " +
                "own property list (0x9202) could not be read to confirm that"
        }
        return "This body cannot tell the app where it saves a shot: $checkedWhat. So the " +
            "app cannot check whether a shot is also kept on the memory card. If the camera " +
            "saves to the computer only, this download takes the shot out of the camera, and " +
            "the copy on this phone may be the only one. Use a test shot only."
    }

    // ---- ObjectInfo dataset (0x1008) -----------------------------------------------------------

    /** The ObjectInfo dataset, its fields as the camera sends them. */
    class FullObjectInfo(
        val storageId: Long,
        val format: Int,
        val protection: Int,
        val compressedSize: Long,
        val thumbFormat: Int,
        val thumbSize: Long,
        val width: Long,
        val height: Long,
        val bitDepth: Long,
        val parent: Long,
        val sequence: Long,
        val name: String,
        val captureDate: String,
        val modificationDate: String,
    )

    /**
     * 52-byte fixed part, then ptp strings: filename, capture date, modification date.
     * null when the dataset is too short or the filename does not parse.
     */
    fun parseObjectInfo(data: ByteArray): FullObjectInfo? {
        /**
         * At least one byte past the 52-byte fixed part is needed for the filename's length.
         */
        if (data.size <= 52) return null
        val name = Ptp.ptpString(data, 52) ?: return null
        val capture = Ptp.ptpString(data, name.next)
        /**
         * The modification date is read only when the capture date parsed. Either one may end up
         * blank.
         */
        val modified = capture?.let { Ptp.ptpString(data, it.next) }
        return FullObjectInfo(
            storageId = Ptp.u32(data, 0),
            format = Ptp.u16(data, 4),
            protection = Ptp.u16(data, 6),
            compressedSize = Ptp.u32(data, 8),
            thumbFormat = Ptp.u16(data, 12),
            thumbSize = Ptp.u32(data, 14),
            width = Ptp.u32(data, 26),
            height = Ptp.u32(data, 30),
            bitDepth = Ptp.u32(data, 34),
            parent = Ptp.u32(data, 38),
            sequence = Ptp.u32(data, 48),
            name = name.value,
            captureDate = capture?.value ?: "",
            modificationDate = modified?.value ?: "",
        )
    }

    /** The parsed dataset as log lines. */
    fun objectInfoLines(info: FullObjectInfo): List<String> = listOf(
        "ObjectInfo: format ${formatName(info.format)} (${NikonExperiments.hex(info.format)}), " +
            "${info.compressedSize} bytes, file name ${info.name.ifBlank { "(blank)" }}",
        "ObjectInfo: image ${info.width} x ${info.height}, bit depth ${info.bitDepth}, " +
            "thumbnail format ${NikonExperiments.hex(info.thumbFormat)} of ${info.thumbSize} bytes",
        "ObjectInfo: storage ${NikonExperiments.hex32(info.storageId)}, parent ${NikonExperiments.hex32(info.parent)}, " +
            "protection ${NikonExperiments.hex(info.protection)}, sequence number ${info.sequence}",
        "ObjectInfo: " + (
            if (info.captureDate.isBlank()) "no capture date (a live object has none)"
            else "captured ${info.captureDate}"
        ) + (if (info.modificationDate.isBlank()) "" else ", modified ${info.modificationDate}"),
    )

    /**
     * 0x3000 is named, but isKnownShotFormat does not count it.
     */
    fun formatName(format: Int): String = when (format) {
        FORMAT_JPEG -> "JPEG"
        FORMAT_RAW -> "RAW"
        FORMAT_HEIF -> "HEIF"
        0x3000 -> "undefined"
        else -> "format " + NikonExperiments.hex(format)
    }

    /**
     * File extension for a saved shot: "jpg" for JPEG; for RAW and HEIF the camera's own
     * extension when it is short plain filename material (and not "bin"), else a default;
     * "dat" for any other format.
     */
    fun fileExtension(format: Int, name: String): String {
        val own = name.substringAfterLast('.', "").lowercase()
        // The extension is lowercased first. "DSC01234.ARW" gives "arw", while "x.bin" or a name
        // with no dot gives null and the default.
        val safeOwn = own.takeIf { "[a-z0-9]{1,5}".toRegex().matches(it) && it != "bin" }
        return when (format) {
            // JPEG always gets "jpg", whatever the camera's name says.
            FORMAT_JPEG -> "jpg"
            FORMAT_RAW -> safeOwn ?: "arw"
            FORMAT_HEIF -> safeOwn ?: "heif"
            else -> "dat"
        }
    }

    /** Label for a derived download name; an unknown format names its own number. */
    fun shotLabel(format: Int): String = when (format) {
        // Only unknown formats put their number into the label.
        FORMAT_JPEG, FORMAT_RAW, FORMAT_HEIF -> "shot"
        else -> "shot-unknown-format-" + NikonExperiments.hex(format)
    }

    /** Whether [format] is JPEG, RAW or HEIF. */
    fun isKnownShotFormat(format: Int): Boolean =
        format == FORMAT_JPEG || format == FORMAT_RAW || format == FORMAT_HEIF

    // ---- Interrupt events ------------------------------------------------------

    /** One event container from the interrupt pipe: its code, transaction id, parameters and raw bytes. */
    class RawEvent(
        val code: Int,
        val transactionId: Long,
        val params: List<Long>,
        val raw: ByteArray,
    )

    /**
     * Walks the buffer as concatenated containers and returns the event containers
     * (type 4) among them, with up to five parameters each. Stops at the first container
     * whose size is too small or runs past the data.
     */
    fun splitInterruptEvents(buffer: ByteArray, length: Int): List<RawEvent> {
        /**
         * The caller's length is clamped, so a length larger than the buffer never reads past its
         * end.
         */
        val end = minOf(length, buffer.size)
        val out = ArrayList<RawEvent>()
        var offset = 0
        while (offset + 12 <= end) {
            val size = Ptp.u32(buffer, offset)
            // A size under 12 would not advance offset past the header, so the walk stops there.
            // Both sides are Longs, so a u32 size near 4 GiB cannot wrap the sum.
            if (size < 12 || offset + size > end) break
            // Only type 4 containers become events. Containers of other types are still stepped
            // over by their size.
            if (Ptp.u16(buffer, offset + 4) == 4) {
                // Parameters are the 4-byte words after the 12-byte header, capped at five. A
                // 20-byte container gives 2 parameters, and a 40-byte one gives 7, cut to 5.
                val paramCount = minOf(5, ((size - 12) / 4).toInt())
                val code = Ptp.u16(buffer, offset + 6)
                val transactionId = Ptp.u32(buffer, offset + 8)
                val params = (0 until paramCount).map { Ptp.u32(buffer, offset + 12 + it * 4) }
                out += RawEvent(code, transactionId, params, buffer.copyOfRange(offset, offset + size.toInt()))
            }
            // size.toInt() fits because the check above bounds size by end, which is an Int.
            offset += size.toInt()
        }
        return out
    }

    /** A short note naming Sony's own event codes; empty for any other code. */
    fun eventNote(code: Int, params: List<Long>): String = when {
        code == 0xC201 -> "Sony ObjectAdded"
        code == 0xC202 -> "Sony ObjectRemoved"
        code == 0xC203 ->
            "Sony PropertyChanged" + (params.firstOrNull()?.let { ", property " + NikonExperiments.hex(it.toInt()) } ?: "")
        // The three named codes are matched first. The shared range is tried before the plain
        // 0xC200 to 0xC2FF block.
        code in NikonExperiments.sonyVendorEventRange -> "Sony vendor event"
        code in 0xC200 until 0xC300 -> "Sony vendor event"
        else -> ""
    }
}
