package com.soltelix.labscapture

import java.util.Locale

/**
 * Reading printer replies: their text, a number in them, and a hex rendering
 * of raw bytes for the log.
 */
object DnpReply {
    /**
     * Keeps printable ASCII only. Control and high bytes vanish before trimming.
     */
    fun text(raw: ByteArray): String =
        payload(raw).toString(Charsets.ISO_8859_1).filter { it.code in 0x20..0x7E }.trim()

    /**
     * First signed integer in the cleaned text; null when there is none or when it overflows Int.
     */
    fun number(raw: ByteArray): Int? = Regex("""-?\d+""").find(text(raw))?.value?.toIntOrNull()

    /**
     * A reply that opens with an 8-digit ASCII length prefix is stripped down
     * to its length-delimited body; a reply that does not look prefixed is
     * already the body.
     */
    fun payload(raw: ByteArray): ByteArray {
        // Counts as prefixed only if all of the first 8 bytes are ASCII digits.
        if (raw.size < 8 || !(0 until 8).all { raw[it].toInt() in '0'.code..'9'.code }) return raw
        val length = String(raw, 0, 8, Charsets.US_ASCII).toIntOrNull() ?: return raw
        // A length longer than what arrived is clipped to the bytes present. For example,
        // "00000003ABCDE" yields "ABC".
        return raw.copyOfRange(8, minOf(raw.size, 8 + length))
    }

    fun hex(raw: ByteArray, limit: Int = 64): String =
        raw.take(limit).joinToString(" ") { "%02x".format(Locale.US, it) } +
            if (raw.size > limit) " ... (${raw.size} bytes)" else ""
}
