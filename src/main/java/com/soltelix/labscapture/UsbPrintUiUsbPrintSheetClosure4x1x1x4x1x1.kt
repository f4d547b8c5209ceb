package com.soltelix.labscapture

/** The stepper's change: the run's copies. */
internal class UsbPrintUiUsbPrintSheetClosure4x1x1x4x1x1(private val box: PrintBox) : (Int) -> Unit {
    override fun invoke(copies: Int) = box.chooseCopies(copies)
}
