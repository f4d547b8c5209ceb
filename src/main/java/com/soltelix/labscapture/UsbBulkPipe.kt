/*
 * Adapts an Android USB connection and its bulk IN and OUT endpoints to BulkPipe; writes and reads
 * pass straight to bulkTransfer and return its byte count or a negative failure.
 */
package com.soltelix.labscapture

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint

/** [BulkPipe] backed by an Android USB host connection. */
internal class UsbBulkPipe(
    private val conn: UsbDeviceConnection,
    private val epIn: UsbEndpoint,
    private val epOut: UsbEndpoint,
) : BulkPipe {
    override val maxOutPacket get() = epOut.maxPacketSize
    override val maxInPacket get() = epIn.maxPacketSize

    override fun write(data: ByteArray, length: Int, timeoutMs: Int): Int =
        conn.bulkTransfer(epOut, data, length, timeoutMs)

    override fun read(into: ByteArray, length: Int, timeoutMs: Int): Int =
        conn.bulkTransfer(epIn, into, length, timeoutMs)

    override fun clearHalt(): Boolean {
        // USB_REQ_CLEAR_FEATURE(HALT) on both endpoints.
        val out = conn.controlTransfer(0x02, 0x01, 0x00, epOut.address, null, 0, 2000)
        val inn = conn.controlTransfer(0x02, 0x01, 0x00, epIn.address, null, 0, 2000)
        // Both clears always run, and the result is true only if neither control transfer returned
        // a negative value.
        return out >= 0 && inn >= 0
    }

    /**
     * Does nothing, so the connection is not closed here.
     */
    override fun close() = Unit
}
