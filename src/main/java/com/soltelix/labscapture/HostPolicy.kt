package com.soltelix.labscapture

/**
 * Which addresses the app will talk to at all.
 *
 * Only addresses on the local network are allowed: private, link-local and
 * loopback IPv4 ranges. Anything else, including anything that is not a
 * dotted-quad IPv4 address, is rejected with a human-readable reason.
 */
object HostPolicy {

    /**
     * Both outcomes carry a reason so the UI can always explain the result.
     */
    sealed class Verdict {
        data class Allowed(val reason: String) : Verdict()
        data class Rejected(val reason: String) : Verdict()

        val isAllowed: Boolean get() = this is Allowed
    }

    /** RFC 1918 / link-local / loopback — all non-routable from the public internet. */
    private val allowedRanges: List<Triple<String, Int, String>> = listOf(
        Triple("10.0.0.0", 8, "private (RFC1918)"),
        Triple("172.16.0.0", 12, "private (RFC1918)"),
        Triple("192.168.0.0", 16, "private (RFC1918)"),
        Triple("169.254.0.0", 16, "link-local"),
        Triple("127.0.0.0", 8, "loopback"),
    )

    fun evaluate(host: String): Verdict {
        // Surrounding whitespace is ignored, and messages quote the trimmed text.
        val trimmed = host.trim()
        if (trimmed.isEmpty()) return Verdict.Rejected("No address entered.")
        val addr = parseIPv4(trimmed)
            ?: return Verdict.Rejected(
                "\"$trimmed\" is not an IPv4 address. Enter the print box's address, for example 192.168.4.1.",
            )
        // The first matching range supplies the label. These ranges don't overlap, so order only
        // decides the label.
        allowedRanges.forEach { (base, prefix, label) ->
            val b = parseIPv4(base) ?: return@forEach
            val mask = if (prefix == 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
            // Infix `and` binds tighter than ==, so both sides are masked before comparing.
            if (addr and mask == b and mask) return Verdict.Allowed(label)
        }
        return Verdict.Rejected(
            "$trimmed is a public address. This app only sends photos to a printer on the local network, " +
                "over an unencrypted connection, so public addresses are refused.",
        )
    }

    fun isAllowed(host: String): Boolean = evaluate(host).isAllowed

    /** Parse a dotted-quad IPv4 into an unsigned 32-bit value in a Long, or null. */
    fun parseIPv4(text: String): Long? {
        // split keeps empty pieces, so "1..2.3" fails the empty check and "1.2.3.4." fails the
        // count check.
        val parts = text.split(".")
        if (parts.size != 4) return null
        var value = 0L
        for (part in parts) {
            // Only ASCII digits pass, so signs, spaces and hex are rejected. Three digits at most
            // keeps toIntOrNull from overflowing.
            if (part.isEmpty() || part.length > 3 || !part.all { it in '0'..'9' }) return null
            if (part.length > 1 && part[0] == '0') return null // no octal ambiguity
            val octet = part.toIntOrNull() ?: return null
            if (octet > 255) return null
            value = (value shl 8) or octet.toLong()
        }
        return value
    }

    /** Render an unsigned 32-bit IPv4 value as a dotted-quad. */
    fun format(value: Long): String =
        "${(value shr 24) and 0xFFL}.${(value shr 16) and 0xFFL}.${(value shr 8) and 0xFFL}.${value and 0xFFL}"
}
