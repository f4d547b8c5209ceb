// Stand-in for a DNP dye-sub printer on the phone's USB port (there is no printer here). Robolectric's
// ShadowUsbManager lists it; [DnpPrinterConnection], a shadow of UsbDeviceConnection, carries the bulk
// transfers of the app's DnpLink: what the app writes is read as DNP frames (ESC P, command, argument,
// length) and their payloads, the replies to STATUS and INFO queries come back on bulk-IN. A job
// (CNTRL/IMAGE frames up to CNTRL START) is written whole to a file in [dir]; the printer then reports
// 1 (printing) for a few seconds, counts its prints left down by the job's QTY and is idle (0) again.
// Register the shadow with @Config(shadows = [DnpPrinterConnection::class]).
package devices

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class DnpPrinter(private val dir: File, var printsLeft: Int = 200, var media: Int = 150) {
    private val replies = ArrayDeque<ByteArray>()
    private val job = ByteArrayOutputStream()
    private var header = ByteArray(0)
    private var payloadLeft = 0
    private var copies = 1
    private var printingUntil = 0L

    /** The jobs the printer took, in order. */
    val jobs = ArrayList<File>()

    val device: UsbDevice = run {
        val iface = UsbInterface(0, 0, "Printer", 7, 1, 2)
        iface.setEndpoints(arrayOf(UsbEndpoint(0x01, 2, 512, 0), UsbEndpoint(0x81, 2, 512, 0)))
        val config = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        UsbDevice.Builder("/dev/bus/usb/001/003", 0x1452, 0x9201, 0, 0, 0, "Dai Nippon Printing", "QW410", "1.0",
            arrayOf(config), "SIM0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "SIM0001"
            })
    }

    fun plugIn(context: Context) {
        plugged = this
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
    }

    @Synchronized
    internal fun fromHost(bytes: ByteArray, offset: Int, length: Int): Int {
        var at = offset
        while (at < offset + length) {
            if (payloadLeft > 0) {
                val n = minOf(payloadLeft, offset + length - at)
                job.write(bytes, at, n)
                at += n
                payloadLeft -= n
                if (payloadLeft == 0) done()
                continue
            }
            val n = minOf(32 - header.size, offset + length - at)
            header += bytes.copyOfRange(at, at + n)
            at += n
            if (header.size == 32) {
                check(header[0] == 0x1B.toByte() && header[1] == 'P'.code.toByte()) { "not a DNP frame" }
                job.write(header)
                payloadLeft = payloadLength()
                if (payloadLeft == 0) done()
            }
        }
        return length
    }

    private fun payloadLength() = String(header, 24, 8, Charsets.US_ASCII).trim().toIntOrNull() ?: 0

    /** One frame and its payload are in. */
    private fun done() {
        val frame = String(header, 2, 22, Charsets.US_ASCII)
        val command = "${frame.take(6).trim()} ${frame.drop(6).trim()}".trim()
        val size = payloadLength()
        header = ByteArray(0)
        val printing = System.currentTimeMillis() < printingUntil
        if (!printing && printingUntil != 0L) {
            printsLeft -= copies
            printingUntil = 0L
        }
        when (command) {
            "STATUS" -> reply(if (printing) "00001" else "00000")
            "INFO MEDIA" -> reply("$media")
            "INFO MQTY" -> reply("$printsLeft")
            "INFO FVER" -> reply("QW410 1.00")
            "INFO SERIAL_NUMBER" -> reply("SIM0001")
            "CNTRL QTY" -> copies = job.toByteArray().let { String(it, it.size - size, size, Charsets.US_ASCII) }.trim().toInt()
            "CNTRL START" -> {
                jobs += File(dir, "dnp-job-${jobs.size + 1}.bin").apply { writeBytes(job.toByteArray()) }
                printingUntil = System.currentTimeMillis() + PRINT_MILLIS
            }
        }
        if (command.startsWith("STATUS") || command.startsWith("INFO")) job.reset()
    }

    private fun reply(text: String) {
        val body = "$text\r".toByteArray(Charsets.US_ASCII)
        replies.addLast("%08d".format(body.size).toByteArray(Charsets.US_ASCII) + body)
    }

    @Synchronized
    internal fun toHost(buffer: ByteArray, offset: Int, length: Int): Int {
        val next = replies.removeFirstOrNull() ?: return -1
        next.copyInto(buffer, offset, 0, minOf(length, next.size))
        return minOf(length, next.size)
    }

    companion object {
        const val PRINT_MILLIS = 3_000L

        /** The printer on the port now, if any. */
        @Volatile
        var plugged: DnpPrinter? = null
    }
}

/** The USB line to [DnpPrinter.plugged]. */
@Implements(UsbDeviceConnection::class)
class DnpPrinterConnection {
    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val printer = DnpPrinter.plugged ?: return -1
        return if (endpoint.direction == 0x80) printer.toHost(buffer, offset, length) else printer.fromHost(buffer, offset, length)
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    protected fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    protected fun close() = Unit
}
