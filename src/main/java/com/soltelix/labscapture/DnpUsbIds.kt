package com.soltelix.labscapture

import java.util.Locale

/**
 * USB ids of the DNP family: DNP's own vendor id (0x1452) and the one its
 * Citizen-built models use (0x1343), and the models known by product id.
 */
object DnpUsbIds {
    const val VENDOR_DNP = 0x1452
    const val VENDOR_CITIZEN = 0x1343

    private class Model(val vendorId: Int, val productId: Int, val name: String, val trueCount: Boolean)

    /** The QW410 is the model the job format was tuned on; its prints-left count is exact. */
    private val models = listOf(
        Model(VENDOR_DNP, 0x9201, "DNP QW410", true),
        Model(VENDOR_DNP, 0x8B01, "DNP DS620", false),
        Model(VENDOR_CITIZEN, 0x0003, "DNP DS40", false),
        Model(VENDOR_CITIZEN, 0x0004, "DNP DS80", false),
        Model(VENDOR_CITIZEN, 0x0005, "DNP DS-RX1", false),
    )

    private fun model(vendorId: Int, productId: Int) =
        models.firstOrNull { it.vendorId == vendorId && it.productId == productId }

    fun isDnpFamily(vendorId: Int): Boolean = vendorId == VENDOR_DNP || vendorId == VENDOR_CITIZEN

    /** Whether the printer's prints-left count drops by exactly the prints made. */
    fun reportsTrueCount(vendorId: Int, productId: Int): Boolean = model(vendorId, productId)?.trueCount == true

    /** The model's name, else the name the device gives, else its ids. */
    fun modelName(vendorId: Int, productId: Int, product: String?): String =
        model(vendorId, productId)?.name ?: product?.takeIf { it.isNotBlank() }
            ?: "DNP %04x:%04x".format(Locale.US, vendorId, productId)
}
