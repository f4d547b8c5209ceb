package com.soltelix.labscapture

/** Picks the interface a print job goes through: the first with a bulk OUT and a bulk IN endpoint. */
object UsbEndpointPicker {
    /** [interfaceIndex] is the interface's index on the device; [cls] its class. */
    class Pick(val interfaceIndex: Int, val outAddress: Int, val inAddress: Int, val cls: Int)

    fun pick(interfaces: List<UsbReport.Iface>): Pick? {
        interfaces.forEachIndexed { index, iface ->
            val bulk = iface.endpoints.filter { it.type == UsbReport.XFER_BULK }
            val out = bulk.firstOrNull { it.direction == UsbReport.USB_DIR_OUT } ?: return@forEachIndexed
            val inn = bulk.firstOrNull { it.direction == UsbReport.USB_DIR_IN } ?: return@forEachIndexed
            return Pick(index, out.address, inn.address, iface.cls)
        }
        return null
    }
}
