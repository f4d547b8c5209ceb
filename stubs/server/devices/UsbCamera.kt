// Stand-in for a camera on the phone's USB port (a PTP still-image device; there is no camera here).
// Robolectric's ShadowUsbManager lists it; [UsbCameraConnection], a shadow of UsbDeviceConnection,
// carries its transfers: what the app writes to bulk-OUT is read as PTP commands, the answers come back
// on bulk-IN one container per read, ObjectAdded events on interrupt-IN. It answers the operations the
// tether sends to a body that is not a Canon or a Sony, and serves the JPEGs it is handed.
// Register the shadow with @Config(shadows = [UsbCameraConnection::class]).
package devices

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Fakes the camera end of PTP. fromHost decodes each command container written to bulk-OUT and
 * queues an optional data container, then a response container with the same transaction id.
 * toHost hands these out in order, keeping answer and answerAt so that one container can span
 * several short reads. shoot stores a photo through putOnCard and queues an event container, which
 * event returns whole. plugIn sets the static plugged, which UsbCameraConnection reads on every
 * bulk transfer, so it must run first.
 */
class UsbCamera(private val manufacturer: String = "Nikon Corporation", private val model: String = "Z 6") {
    private class File(val name: String, val bytes: ByteArray, val takenAt: Long)

    private val files = LinkedHashMap<Long, File>()
    private var nextHandle = 1L
    private val answers = LinkedBlockingQueue<ByteArray>()
    private var answer: ByteArray? = null
    private var answerAt = 0
    private val events = LinkedBlockingQueue<ByteArray>()

    val device: UsbDevice = run {
        val iface = UsbInterface(0, 0, "PTP", 6, 1, 1)
        iface.setEndpoints(arrayOf(
            UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x02, 2, 512, 0), UsbEndpoint(0x83, 3, 64, 8),
        ))
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b0, 0x0442, 0, 0, 0, manufacturer, model, "1.0",
            arrayOf(config), "0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            })
    }

    /** A photo already on the card, taken at [takenAt]. */
    @Synchronized
    fun putOnCard(name: String, jpeg: ByteArray, takenAt: Long = System.currentTimeMillis()): Long {
        files[nextHandle] = File(name, jpeg, takenAt)
        return nextHandle++
    }

    /** A photo taken now: stored and announced on the interrupt endpoint. */
    fun shoot(name: String, jpeg: ByteArray) {
        val handle = putOnCard(name, jpeg)
        events.put(container(4, 0x4002, 0, u32(handle)))
    }

    fun plugIn(context: Context) {
        plugged = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    // ---- the wire --------------------------------------------------------------------------

    @Synchronized
    internal fun fromHost(bytes: ByteArray, length: Int) {
        if (length < 12 || u16(bytes, 4) != 1) return // zero-length packets and data phases
        val code = u16(bytes, 6)
        val tx = u32(bytes, 8)
        val params = (0 until (length - 12) / 4).map { u32(bytes, 12 + it * 4) }
        val data: ByteArray? = when (code) {
            0x1001 -> deviceInfo()
            0x1004 -> u32(1) + u32(0x10001)
            0x1005 -> u16(4) + u16(2) + u16(0) + u64(32L shl 30) + u64(30L shl 30) + u32(9999) + str("SD") + str("")
            0x1007 -> u32(files.size.toLong()) + files.keys.fold(ByteArray(0)) { a, h -> a + u32(h) }
            0x1008 -> files[params[0]]?.let(::objectInfo)
            0x1009 -> files[params[0]]?.bytes
            else -> null
        }
        if (data != null) answers.put(container(2, code, tx, data))
        val answer = when {
            data != null || code == 0x1002 || code == 0x1003 -> 0x2001
            code == 0x1008 || code == 0x1009 -> 0x2009 // InvalidObjectHandle
            else -> 0x2005 // OperationNotSupported
        }
        answers.put(container(3, answer, tx, ByteArray(0)))
    }

    /** One read of bulk-IN: never more than what is left of the container being sent. */
    internal fun toHost(into: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        val current = answer?.takeIf { answerAt < it.size }
            ?: (answers.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0).also { answer = it; answerAt = 0 }
        val n = minOf(length, current.size - answerAt)
        current.copyInto(into, offset, answerAt, answerAt + n)
        answerAt += n
        return n
    }

    internal fun event(into: ByteArray, offset: Int, timeoutMs: Int): Int {
        val e = events.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        e.copyInto(into, offset)
        return e.size
    }

    private fun deviceInfo(): ByteArray {
        val ops = listOf(0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009)
        return u16(100) + u32(0) + u16(0) + str("") + u16(0) +
            array(ops) + array(listOf(0x4002)) + array(emptyList()) + array(emptyList()) + array(listOf(0x3801)) +
            str(manufacturer) + str(model) + str("1.00") + str("0001")
    }

    private fun objectInfo(f: File): ByteArray {
        val stamp = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(Date(f.takenAt))
        return u32(0x10001) + u16(0x3801) + u16(0) + u32(f.bytes.size.toLong()) + ByteArray(52 - 12) +
            str(f.name) + str(stamp) + str(stamp) + str("")
    }

    private fun container(type: Int, code: Int, tx: Long, payload: ByteArray) =
        u32(12L + payload.size) + u16(type) + u16(code) + u32(tx) + payload

    private fun array(items: List<Int>) = items.fold(u32(items.size.toLong())) { a, v -> a + u16(v) }

    private fun str(s: String): ByteArray {
        if (s.isEmpty()) return byteArrayOf(0)
        val out = ByteArrayOutputStream().apply { write(s.length + 1) }
        for (c in s + '\u0000') out.write(u16(c.code))
        return out.toByteArray()
    }

    companion object {
        @Volatile
        var plugged: UsbCamera? = null

        private fun u16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        private fun u32(v: Long) = ByteArray(4) { (v shr (8 * it)).toByte() }
        private fun u64(v: Long) = ByteArray(8) { (v shr (8 * it)).toByte() }
        private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
        private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)
    }
}

/** The connection to the plugged-in [UsbCamera]: bulk and interrupt transfers by endpoint. */
@Implements(UsbDeviceConnection::class)
class UsbCameraConnection {
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val camera = UsbCamera.plugged ?: return -1
        return when {
            endpoint.type == 3 -> camera.event(buffer, offset, timeout)
            endpoint.direction == 0x80 -> camera.toHost(buffer, offset, length, timeout)
            else -> length.also { camera.fromHost(buffer.copyOfRange(offset, offset + length), length) }
        }
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    /**
     * This always returns 0 and leaves the buffer untouched, whereas the real UsbDeviceConnection
     * performs the request and returns the bytes transferred, or a negative value on failure.
     */
    @Implementation
    protected fun controlTransfer(type: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int) = 0

    /**
     * This does nothing, whereas the real close releases the device connection.
     */
    @Implementation
    protected fun close() = Unit
}
