/*
 * Builds a read-only text report of the USB devices the phone lists, without opening any of them.
 * read copies each platform device, its interfaces and their endpoints into the plain Device,
 * Iface and Endpoint classes, sorted by device name. deviceLines turns one Device into indented
 * text and says whether any interface matches the still image class, subclass and protocol the
 * tether looks for. render joins header lines, a count line and every device block into one
 * string, while fields splits the same device text into labelled parts. text and fields are the
 * entry points that take a Context, and each falls back to a shorter result when the device list
 * cannot be read.
 */
package com.soltelix.labscapture

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Build

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists what USB devices the phone can see, without asking permission for any of them and
 * without opening, claiming or touching any of them.
 *
 * UsbManager.getDeviceList() reports every attached device, permission or not, and the
 * descriptor data (vendor, product, class, interfaces, endpoints) is read from those objects
 * without talking to the devices at all.
 */
object UsbReport {

    /**
     * Compared only with Device.vendorId in deviceLines, to add a send-this-report note for a
     * device the tether would not open.
     */
    private const val SONY_VENDOR_ID = 0x054c

    /**
     * Mask for the IN bit of an endpoint direction; directionName treats any value without this
     * bit as OUT.
     */
    const val USB_DIR_IN = 0x80
    const val USB_DIR_OUT = 0
    /**
     * Transfer type codes that typeName and deviceLines compare with Endpoint.type, which read
     * copies unchanged from the platform endpoint.
     */
    const val XFER_CONTROL = 0
    const val XFER_ISOCHRONOUS = 1
    const val XFER_BULK = 2
    const val XFER_INTERRUPT = 3

    /** One device as Android describes it. Plain data, no Android objects. */
    class Device(
        val deviceName: String,
        val vendorId: Int,
        val productId: Int,
        val manufacturer: String?,
        val product: String?,
        val deviceClass: Int,
        val deviceSubclass: Int,
        val deviceProtocol: Int,
        val interfaces: List<Iface>
    )

    /**
     * alternateSetting is 0 when reading it fails, and deviceLines prints that the same as having
     * no alternate setting.
     */
    class Iface(
        val id: Int,
        val alternateSetting: Int,
        val cls: Int,
        val subclass: Int,
        val protocol: Int,
        val name: String?,
        val endpoints: List<Endpoint>
    )

    /**
     * direction keeps the raw value rather than a flag, and directionName decodes it; interval is
     * printed only for interrupt and isochronous endpoints.
     */
    class Endpoint(
        val address: Int,
        val type: Int,
        val direction: Int,
        val maxPacketSize: Int,
        val interval: Int
    )

    /** Human name for an interface/device bInterfaceClass byte (usb.org numbers). */
    fun className(cls: Int): String = when (cls) {
        /**
         * At device level 0x00 means each interface carries its own class, and deviceLines adds a
         * note for that case. Any byte not listed falls to the hex form, so 0x11 prints "unknown
         * 0x11".
         */
        0x00 -> "per interface"
        0x01 -> "Audio"
        0x02 -> "Communications"
        0x03 -> "HID"
        0x05 -> "Physical"
        0x06 -> "Still Image (PTP)"
        0x07 -> "Printer"
        0x08 -> "Mass Storage"
        0x09 -> "Hub"
        0x0A -> "CDC Data"
        0x0B -> "Smart Card"
        0x0D -> "Content Security"
        0x0E -> "Video"
        0x0F -> "Personal Healthcare"
        0x10 -> "Audio/Video"
        0xDC -> "Diagnostic"
        0xE0 -> "Wireless Controller"
        0xEF -> "Miscellaneous"
        0xFE -> "Application Specific"
        0xFF -> "vendor specific"
        else -> "unknown 0x%02X".format(cls)
    }

    /**
     * Unlisted codes print as "type N" rather than failing.
     */
    fun typeName(type: Int): String = when (type) {
        XFER_BULK -> "bulk"
        XFER_INTERRUPT -> "interrupt"
        XFER_ISOCHRONOUS -> "isochronous"
        XFER_CONTROL -> "control"
        else -> "type $type"
    }

    /**
     * Infix and binds tighter than !=, so this tests the masked bit: 0x81 gives IN, 0x01 gives
     * OUT.
     */
    fun directionName(direction: Int): String =
        if (direction and USB_DIR_IN != 0) "IN" else "OUT"

    /**
     * All three values must match, so a class 6 interface with subclass 0 is not counted.
     */
    fun isTetherInterface(iface: Iface): Boolean =
        iface.cls == 6 &&
            iface.subclass == 1 && iface.protocol == 1

    /**
     * Prints lower-case four-digit hex with a fixed locale, so vendor 0x1234 and product 0xab give
     * "1234:00ab".
     */
    private fun ids(d: Device) = "%04x:%04x".format(Locale.US, d.vendorId, d.productId)

    /** Full text of one device: nothing filtered or summarised away. */
    fun deviceLines(index: Int, total: Int, device: Device): List<String> {
        val lines = ArrayList<String>()
        // Null names are dropped before joining, so a device with only a product name gets just
        // that name, and a device with neither gets no suffix on its first line.
        val name = listOfNotNull(device.manufacturer, device.product).joinToString(" ")
        lines.add("Device $index of $total: ${ids(device)}" + if (name.isNotBlank()) "  $name" else "")
        lines.add("  device name: ${device.deviceName}")
        lines.add("  manufacturer: " + (device.manufacturer ?: "(not available)"))
        lines.add("  product: " + (device.product ?: "(not available)"))
        lines.add(
            "  device class ${device.deviceClass} (${className(device.deviceClass)}), " +
                "subclass ${device.deviceSubclass}, protocol ${device.deviceProtocol}" +
                if (device.deviceClass == 0) ", so the class is given per interface" else ""
        )

        // An empty interface list gets an explicit line, so the block always says what was found.
        if (device.interfaces.isEmpty()) lines.add("  no interfaces")
        for (i in device.interfaces) {
            val alt = if (i.alternateSetting != 0) " alt ${i.alternateSetting}" else ""
            // A null or blank name adds nothing; any other name is shown in brackets.
            val nm = i.name?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
            lines.add(
                "  interface ${i.id}$alt$nm: class ${i.cls} (${className(i.cls)}), " +
                    "subclass ${i.subclass}, protocol ${i.protocol}" +
                    if (isTetherInterface(i)) "   <- the class the camera tether opens" else ""
            )
            if (i.endpoints.isEmpty()) lines.add("    no endpoints")
            for (e in i.endpoints) {
                // The polling interval is shown only for these two types, so bulk and control
                // lines leave it out.
                val interval = if (e.type == XFER_INTERRUPT ||
                    e.type == XFER_ISOCHRONOUS)
                        ", interval ${e.interval}" else ""
                // Only the address goes through format, printed as two upper-case hex digits, so
                // 129 becomes 0x81.
                lines.add(
                    ("    endpoint 0x%02X: ${typeName(e.type)} ${directionName(e.direction)}, " +
                        "max packet ${e.maxPacketSize} bytes$interval").format(e.address)
                )
            }
        }

        // The verdict needs only one matching interface, so a single matching alternate setting is
        // enough.
        if (device.interfaces.any { isTetherInterface(it) }) {
            lines.add(
                "  the camera tether WOULD open this device " +
                    "(one of its interfaces is class 6, subclass 1, protocol 1, the still image class)."
            )
        } else {
            lines.add(
                "  the camera tether would NOT open this device: none of its interfaces is " +
                    "class 6, subclass 1, protocol 1 (the still image class a camera shows in " +
                    "MTP or PTP mode)."
            )
            // The extra note appears only on the branch where the tether would not open the
            // device.
            if (device.vendorId == SONY_VENDOR_ID) {
                lines.add(
                    "  This is a Sony device (vendor 0x054c) that the tether does not open. " +
                        "Its USB class decides what can be done with it, so send this report."
                )
            }
        }
        return lines
    }

    /** Everything up to, and not including, the device list. */
    fun header(appBuild: String, androidVersion: String, phoneModel: String, stamp: String): List<String> =
        listOf(
            "SMP Labs USB report",
            "App build: $appBuild",
            "Android: $androidVersion",
            "Phone: $phoneModel",
            "Time: $stamp",
            "This report only lists what the phone sees. It opens no device, asks for no " +
                "permission and claims no interface.",
            ""
        )

    /** Count line plus every device block. Nothing is filtered or summarised away. */
    fun render(header: List<String>, devices: List<Device>): String {
        // Copies the header, so the caller's list is not changed by the lines added below.
        val lines = ArrayList(header)
        // With 0 devices the nothing-attached sentence is used; 1 gives "1 USB device attached."
        // and 3 gives "3 USB devices attached."
        lines.add(
            if (devices.isEmpty())
                "0 USB devices attached (nothing is attached to the phone's USB port)."
            else
                "${devices.size} USB device" + (if (devices.size == 1) "" else "s") + " attached."
        )
        devices.forEachIndexed { i, d ->
            lines.add("")
            // Devices are numbered from 1, and each block starts after a blank line.
            lines.addAll(deviceLines(i + 1, devices.size, d))
        }
        return lines.joinToString("\n")
    }

    /** Snapshot of what the phone can see. Pure reads, no permission, no open. */
    fun read(manager: UsbManager): List<Device> =
        manager.deviceList.values.sortedBy { it.deviceName }.map { dev ->
            Device(
                deviceName = dev.deviceName,
                vendorId = dev.vendorId,
                productId = dev.productId,
                manufacturer = runCatching { dev.manufacturerName }.getOrNull(),
                product = runCatching { dev.productName }.getOrNull(),
                deviceClass = dev.deviceClass,
                deviceSubclass = dev.deviceSubclass,
                deviceProtocol = dev.deviceProtocol,
                interfaces = (0 until dev.interfaceCount).map { idx ->
                    val itf = dev.getInterface(idx)
                    // Optional values go through runCatching, so an exception while reading a name
                    // gives null and one while reading the alternate setting gives 0, and the rest
                    // of the device is still kept; the sort by deviceName above keeps the
                    // numbering in name order.
                    Iface(
                        id = itf.id,
                        alternateSetting = runCatching { itf.alternateSetting }.getOrDefault(0),
                        cls = itf.interfaceClass,
                        subclass = itf.interfaceSubclass,
                        protocol = itf.interfaceProtocol,
                        name = runCatching { itf.name }.getOrNull(),
                        endpoints = (0 until itf.endpointCount).map { e ->
                            val ep = itf.getEndpoint(e)
                            // Endpoint values are copied as the platform reports them and are
                            // decoded only when text is built.
                            Endpoint(
                                address = ep.address,
                                type = ep.type,
                                direction = ep.direction,
                                maxPacketSize = ep.maxPacketSize,
                                interval = ep.interval
                            )
                        }
                    )
                }
            )
        }

    /** One part of the report, shown and copied on its own. */
    class Field(val label: String, val value: String)

    /** The phone, then each device the phone sees, one field apiece. */
    fun fields(context: Context): List<Field> {
        /**
         * Any failure while getting the service or reading devices becomes an empty list, so the
         * result is then just the Phone field.
         */
        val devices = runCatching { read(context.getSystemService(Context.USB_SERVICE) as UsbManager) }.getOrDefault(emptyList())
        val phone = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        /**
         * Each device field holds the same block that render uses, numbered out of the full device
         * count.
         */
        return listOf(Field("Phone", phone)) + devices.mapIndexed { i, d ->
            Field("Device ${i + 1}: ${ids(d)}", deviceLines(i + 1, devices.size, d).joinToString("\n"))
        }
    }

    /** The whole report, ready to copy or share. */
    fun text(context: Context): String {
        val androidVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val phone = "${Build.MANUFACTURER} ${Build.MODEL}"
        // Local time at the moment of the call, formatted with a fixed locale.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        // The build label is a literal, so every report shows the same one.
        val head = header("v1.1.0 705e8847+dirty 2026-11-03 03:55",
            androidVersion, phone, stamp)
        // On an exception the header is still returned, followed by one line carrying the
        // exception message or, when that is null, the exception's string form.
        return try {
            val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            render(head, read(manager))
        } catch (e: Exception) {
            (head + "The phone would not list its USB devices: ${e.message ?: e.toString()}")
                .joinToString("\n")
        }
    }
}
