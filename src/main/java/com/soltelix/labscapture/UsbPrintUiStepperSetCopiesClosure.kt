package com.soltelix.labscapture

/** The stepper's change: the run's copies. */
internal class UsbPrintUiStepperSetCopiesClosure(private val box: PrintBox) : (Int) -> Unit {
    /**
     * Same as the number buttons: both end in chooseCopies.
     */
    override fun invoke(copies: Int) = box.chooseCopies(copies)
}
