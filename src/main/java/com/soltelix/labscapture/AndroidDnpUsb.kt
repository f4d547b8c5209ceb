/*
 * Finds attached printers whose vendor id is in the DNP family, asks Android for USB permission to
 * use one, and opens a permitted device as a DnpLink. The expected order is findPrinters, then
 * requestPermission, whose grant arrives later as a PERMISSION_ACTION broadcast, then open. open
 * turns the device into a UsbReport description, lets UsbEndpointPicker choose an interface with
 * bulk OUT and IN endpoints, finds the matching live endpoints, then opens the device and claims
 * the interface. The returned PhoneUsbLink owns the connection and claimed interface until close
 * is called.
 */
package com.soltelix.labscapture

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build

/**
 * The Android half of the DNP USB path: the thin adapter between
 * android.hardware.usb and the DnpLink contract.
 */
object AndroidDnpUsb {

  /** Broadcast action for the USB permission result. */
  const val PERMISSION_ACTION = "com.soltelix.labscapture.DNP_USB_PERMISSION"

  fun manager(context: Context): UsbManager =
    context.getSystemService(Context.USB_SERVICE) as UsbManager

  /** Attached devices with a DNP-family vendor id, in stable order. */
  fun findPrinters(manager: UsbManager): List<UsbDevice> =
    manager.deviceList.values.filter { DnpUsbIds.isDnpFamily(it.vendorId) }.sortedBy { it.deviceName }

  /** Ask the OS for permission; the grant lands later via PERMISSION_ACTION. */
  fun requestPermission(context: Context, manager: UsbManager, device: UsbDevice) {
    // From Android 12 the PendingIntent must declare its mutability; the system fills in the result extras.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    // setPackage limits the result broadcast to this app's own package.
    val intent = Intent(PERMISSION_ACTION).setPackage(context.packageName)
    val pi = PendingIntent.getBroadcast(context, 0, intent, flags)
    manager.requestPermission(device, pi)
  }

  /** A UsbDevice as the UsbReport.Device shape (tree included). */
  fun describe(device: UsbDevice): UsbReport.Device = UsbReport.Device(
    device.deviceName,
    device.vendorId,
    device.productId,
    runCatching { device.manufacturerName }.getOrNull(),
    runCatching { device.productName }.getOrNull(),
    device.deviceClass,
    device.deviceSubclass,
    device.deviceProtocol,
    (0 until device.interfaceCount).map { i ->
      val ui = device.getInterface(i)
      // Alternate setting and interface name are read inside runCatching, so a throw gives 0 or
      // null rather than failing the whole description.
      UsbReport.Iface(
        ui.id,
        runCatching { ui.alternateSetting }.getOrDefault(0),
        ui.interfaceClass,
        ui.interfaceSubclass,
        ui.interfaceProtocol,
        runCatching { ui.name }.getOrNull(),
        (0 until ui.endpointCount).map { e ->
          val ep = ui.getEndpoint(e)
          UsbReport.Endpoint(ep.address, ep.type, ep.direction, ep.maxPacketSize, ep.interval)
        },
      )
    },
  )

  /**
   * Open a permitted device for the print job. Fails loudly and
   * specifically with a readable reason.
   */
  @Throws(DnpIoException::class)
  fun open(manager: UsbManager, device: UsbDevice): DnpLink {
    val desc = describe(device)
    // The picker sees only the description's addresses, types and directions. It returns an
    // interface position plus two endpoint addresses, or null when no interface qualifies.
    val pick = UsbEndpointPicker.pick(desc.interfaces)
      ?: throw DnpIoException(tr("this USB device has no interface with both a bulk OUT and a bulk IN endpoint", "este dispositivo USB no tiene una interfaz con extremos bulk OUT y bulk IN", "cet appareil USB n\u2019a aucune interface avec des points de terminaison bulk OUT et bulk IN", "este dispositivo USB n\u00E3o tem uma interface com endpoints bulk OUT e bulk IN", "dieses USB-Ger\u00E4t hat keine Schnittstelle mit Bulk-OUT- und Bulk-IN-Endpunkt"))
    // The index is a position in the device's interface list, the same order describe walks with 0
    // until interfaceCount.
    val iface = device.getInterface(pick.interfaceIndex)
    var out: UsbEndpoint? = null
    var inn: UsbEndpoint? = null
    // bulkTransfer needs the real UsbEndpoint objects, so the chosen addresses are matched back
    // against the live interface.
    for (e in 0 until iface.endpointCount) {
      val ep = iface.getEndpoint(e)
      if (ep.address == pick.outAddress) out = ep
      if (ep.address == pick.inAddress) inn = ep
    }
    if (out == null || inn == null) throw DnpIoException(tr("the bulk endpoints disappeared", "los extremos bulk desaparecieron", "les points de terminaison bulk ont disparu", "os endpoints bulk desapareceram", "die Bulk-Endpunkte sind verschwunden"))
    val connection = manager.openDevice(device)
      ?: throw DnpIoException(tr("Android would not open the device (no permission?)", "Android no abri\u00F3 el dispositivo (\u00BFfalta el permiso?)", "Android n\u2019a pas ouvert l\u2019appareil (permission manquante?)", "O Android n\u00E3o abriu o dispositivo (falta permiss\u00E3o?)", "Android hat das Ger\u00E4t nicht ge\u00F6ffnet (fehlt die Berechtigung?)"))
    // Passing true forces the claim, detaching any kernel driver. On failure the connection is
    // closed before throwing so it is not left open.
    if (!connection.claimInterface(iface, true)) {
      connection.close()
      throw DnpIoException(tr("another app or driver is holding the printer's USB interface", "otra app o controlador est\u00E1 usando la interfaz USB de la impresora", "une autre appli ou un autre pilote utilise l\u2019interface USB de l\u2019imprimante", "outro app ou driver est\u00E1 usando a interface USB da impressora", "eine andere App oder ein anderer Treiber belegt die USB-Schnittstelle des Druckers"))
    }
    return PhoneUsbLink(connection, iface, out, inn)
  }

  private class PhoneUsbLink(
    private val connection: UsbDeviceConnection,
    private val iface: UsbInterface,
    private val out: UsbEndpoint,
    private val inn: UsbEndpoint,
  ) : DnpLink {
    /**
     * Returns bulkTransfer's result unchanged, so a failed write surfaces as a negative count.
     */
    override fun write(data: ByteArray, offset: Int, length: Int, timeoutMillis: Int): Int =
      connection.bulkTransfer(out, data, offset, length, timeoutMillis)

    override fun read(buffer: ByteArray, timeoutMillis: Int): Int {
      // Fills the buffer from index 0, up to its full size.
      val n = connection.bulkTransfer(inn, buffer, buffer.size, timeoutMillis)
      // A caller sees a timeout exactly as it sees an empty read.
      return if (n < 0) 0 else n   // a failed or timed-out transfer reads as nothing
    }

    override fun close() {
      // Each step is wrapped separately, so a failed release still lets close run, and close
      // itself never throws.
      runCatching { connection.releaseInterface(iface) }
      runCatching { connection.close() }
    }
  }
}
