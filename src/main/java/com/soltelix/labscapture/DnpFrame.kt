package com.soltelix.labscapture

import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * The printer's command frame: ESC P, the command padded to 6 characters, the
 * argument padded to 16, then the payload length as 8 digits (spaces when there is
 * no payload). 32 bytes in all.
 */
object DnpFrame {
    /** A read-only query, e.g. STATUS or INFO MQTY: no payload. */
    fun query(cmd: String, arg: String = ""): DnpCommand = command(cmd, arg, ByteArray(0))

    /** A command carrying [payload]; its length goes in the frame. */
    fun command(cmd: String, arg: String, payload: ByteArray, length: Int = payload.size): DnpCommand {
        val size = if (payload.isEmpty()) " ".repeat(8) else "%08d".format(Locale.US, length)
        val frame = byteArrayOf(0x1B, 'P'.code.toByte()) +
            (cmd.padEnd(6) + arg.padEnd(16) + size).toByteArray(Charsets.US_ASCII)
        return DnpCommand("$cmd $arg".trim(), frame, payload)
    }

    /** A setting whose payload is [value] as 8 digits, e.g. CNTRL QTY. */
    fun numeric(cmd: String, arg: String, value: Int): DnpCommand =
        command(cmd, arg, "%08d".format(Locale.US, value).toByteArray(Charsets.US_ASCII))

    /**
     * One colour plane as the printer takes it: an 8-bit BMP-style header, the
     * palette and the header gap ([DnpTuning.PIXEL_OFFSET] bytes in all), then the
     * rows, each centred in [DnpTuning.PLANE_WIDTH] on white, then the trailer.
     */
    fun plane(pixels: ByteArray, width: Int, height: Int): ByteArray {
        val rowWidth = DnpTuning.PLANE_WIDTH
        val size = DnpTuning.PIXEL_OFFSET + rowWidth * height + DnpTuning.TRAILER_ZERO_BYTES
        val out = ByteArrayOutputStream(size)
        fun u16(v: Int) { out.write(v and 0xFF); out.write(v shr 8 and 0xFF) }
        fun u32(v: Int) { u16(v and 0xFFFF); u16(v ushr 16) }
        out.write('B'.code); out.write('M'.code); u32(size); u32(0); u32(DnpTuning.PIXEL_OFFSET)
        u32(40); u32(rowWidth); u32(height); u16(1); u16(8); u32(0); u32(0)
        u32(DnpTuning.PIXELS_PER_METRE); u32(DnpTuning.PIXELS_PER_METRE); u32(256); u32(0)
        out.write(ByteArray(1024 + DnpTuning.HEADER_GAP_BYTES))
        val margin = (rowWidth - width) / 2
        val row = ByteArray(rowWidth) { 0xFF.toByte() }
        val rows = if (DnpTuning.ROWS_BOTTOM_UP) (height - 1 downTo 0) else (0 until height)
        for (y in rows) {
            System.arraycopy(pixels, y * width, row, margin, width)
            out.write(row)
        }
        out.write(ByteArray(DnpTuning.TRAILER_ZERO_BYTES))
        return out.toByteArray()
    }
}
