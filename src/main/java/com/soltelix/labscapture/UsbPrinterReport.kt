/*
 * Builds a plain-text USB diagnostics report from data that has already been collected; nothing
 * here talks to a device. parse turns each raw probe reply into a Probe with a short reading, and
 * probeLines formats one Probe as indented lines. render then joins the header, a section per
 * printer, steps, probe output, the device list and the log tail with newlines. Steps, probes and
 * the log tail are left out when their lists are empty. The printer count line and the all-devices
 * section always appear.
 */
package com.soltelix.labscapture

import java.util.Locale

/**
 * Renders the USB diagnostics report: identity and descriptor data for the
 * attached printers, the probe commands (status, media class, prints left)
 * with raw and text replies, all devices on the port, and the recent
 * print-log tail.
 */
object UsbPrinterReport {

    /** One probe call: the command, the reply bytes, and a short reading. */
    class Probe(val label: String, val reply: ByteArray?, val parsed: String?)

    /**
     * The label chooses how the reply is read. STATUS, INFO MEDIA and INFO MQTY read a number and
     * describe it, while any other label uses the reply text, with blank text becoming null. A
     * numeric label whose reply yields no number gets a null reading.
     */
    fun parse(label: String, reply: ByteArray?): Probe {
        if (reply == null) return Probe(label, null, null)
        val n = DnpReply.number(reply)
        /**
         * For STATUS, the advice is appended in parentheses only when DnpStatus supplies some,
         * giving "code = words (advice)".
         */
        val parsed = when (label) {
            "STATUS" -> n?.let { "$it = ${DnpStatus.words(it)}${DnpStatus.advice(it)?.let { a -> " ($a)" } ?: ""}" }
            "INFO MEDIA" -> n?.let { "$it = ${DnpMedia.words(it)}" }
            "INFO MQTY" -> n?.let { "$it prints left" }
            else -> DnpReply.text(reply).ifEmpty { null }
        }
        return Probe(label, reply, parsed)
    }

    fun probeLines(p: Probe): List<String> {
        // A null reply is reported as a timeout. An empty array is not treated as a timeout: it
        // gets the full block with "(empty)" as the raw bytes.
        if (p.reply == null) return listOf("${p.label}: no reply within the timeout")
        return buildList {
            add("${p.label}: ${p.reply.size} bytes")
            add("  raw: ${if (p.reply.isEmpty()) "(empty)" else DnpReply.hex(p.reply)}")
            add("  text: \"${DnpReply.text(p.reply)}\"")
            add("  parsed: ${p.parsed ?: "(could not read a value)"}")
        }
    }

    fun render(
        header: List<String>,
        printers: List<UsbReport.Device>,
        steps: List<String>,
        probes: List<Probe>,
        allDevices: List<UsbReport.Device>,
        diagTail: List<String>,
    ): String = buildList {
        addAll(header)

        // With no printers the first message is used. Otherwise the count is shown, with a plural
        // "s" for any count other than one.
        add(if (printers.isEmpty()) "No DNP-family printer (vendor 0x1452 or 0x1343) is attached."
        else "${printers.size} DNP-family printer${if (printers.size == 1) "" else "s"} attached.")

        printers.forEachIndexed { i, dev ->
            add("")
            // i + 1 makes the device numbering 1-based in the report.
            addAll(UsbReport.deviceLines(i + 1, printers.size, dev))
            val sel = UsbEndpointPicker.pick(dev.interfaces)
            if (sel == null) {
                add("  USB printing could not use this device: no interface has both a bulk OUT and a bulk IN endpoint.")
            } else {
                // %02X writes each endpoint address as at least two uppercase hex digits, so 129
                // appears as 0x81.
                val epd = "bulk OUT 0x%02X, bulk IN 0x%02X.".format(sel.outAddress, sel.inAddress)
                add("  USB printing would use interface index ${sel.interfaceIndex} (class ${sel.cls}), $epd")
            }
            add("  model: ${DnpUsbIds.modelName(dev.vendorId, dev.productId, dev.product)}")
        }

        if (steps.isNotEmpty()) {
            add("")
            add("Steps")
            steps.forEach { add("  $it") }
        }

        if (probes.isNotEmpty()) {
            add("")
            add("Printer replies")
            probes.forEach { addAll(probeLines(it)) }
        }

        add("")
        add("All USB devices on the port")
        // Each device is written as four-digit lowercase hex vendor:product with Locale.US,
        // followed by its product name when known. Entries are separated by "; " on a single line.
        add(
            if (allDevices.isEmpty()) "  none"
            else allDevices.joinToString("; ") {
                "%04x:%04x".format(Locale.US, it.vendorId, it.productId) + (it.product?.let { p -> " $p" } ?: "")
            },
        )

        if (diagTail.isNotEmpty()) {
            add("")
            add("Recent USB print log")
            diagTail.forEach { add("  $it") }
        }
    }.joinToString("\n")
}
