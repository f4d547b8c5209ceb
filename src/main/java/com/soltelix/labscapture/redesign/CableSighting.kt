package com.soltelix.labscapture.redesign

import android.content.Context
import android.hardware.usb.UsbManager

/**
 * Names the first attached USB device that exposes a Still Image interface,
 * from its USB metadata only. Any failure yields null.
 */
object CableSighting {

    /**
     * Any exception, from the service lookup, the cast or device access, becomes null instead of
     * reaching the caller.
     */
    fun name(context: Context): String? = runCatching {
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // deviceList is a map, so with several matching devices the one picked follows its
        // iteration order.
        usb.deviceList.values
            .firstOrNull { device ->
                (0 until device.interfaceCount).any { i ->
                    val iface = device.getInterface(i)
                    // One matching interface is enough, so composite devices qualify too.
                    isStillImage(iface.interfaceClass, iface.interfaceSubclass, iface.interfaceProtocol)
                }
            }
            ?.let { nameOf(it.productName, it.manufacturerName) }
    }.getOrNull()

    /** True only for the USB *Still Image* class (06/01/01). */
    fun isStillImage(cls: Int, subclass: Int, protocol: Int): Boolean =
        cls == 0x06 && subclass == 0x01 && protocol == 0x01

    /** Trimmed product name, else trimmed manufacturer, else nothing. */
    fun nameOf(product: String?, maker: String?): String? =
        product?.trim()?.takeIf { it.isNotEmpty() }
            ?: maker?.trim()?.takeIf { it.isNotEmpty() }
}
