package com.soltelix.labscapture

/** The number buttons' change: the run's copies. */
internal class UsbPrintUiUsbPrintSheetClosure4x1x1x5x1(private val box: PrintBox) : (Int) -> Unit {
    override fun invoke(copies: Int) = box.chooseCopies(copies)
}
