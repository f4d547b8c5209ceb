package com.soltelix.labscapture

/**
 * The operations used on a bulk USB endpoint, behind an interface so callers do not depend
 * on [android.hardware.usb.UsbEndpoint] directly.
 */
interface BulkPipe {
    val maxInPacket: Int
    val maxOutPacket: Int
    /**
     * length bounds how much of the buffer is used; timeouts are in milliseconds.
     */
    fun write(data: ByteArray, length: Int, timeoutMs: Int): Int
    fun read(into: ByteArray, length: Int, timeoutMs: Int): Int
    fun clearHalt(): Boolean
    fun close()
}
