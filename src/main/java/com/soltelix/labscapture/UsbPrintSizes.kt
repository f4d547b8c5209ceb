package com.soltelix.labscapture

/**
 * The paper size this method prints. Only 4x6 is offered.
 */
object UsbPrintSizes {
    const val ID = "4x6"
    const val FRIENDLY = "4x6"
    // Pixel size of the 4x6 sheet.
    val width: Int get() = 1266
    /**
     * Height is greater than width, so the sheet is portrait.
     */
    val height: Int get() = 1836
}
