package com.soltelix.labscapture

/** The number buttons' change: the run's copies. */
internal class UsbPrintUiButtonsSetCopiesClosure(private val box: PrintBox) : (Int) -> Unit {
    /**
     * Passes the chosen count straight through; any bounds are up to chooseCopies.
     */
    override fun invoke(copies: Int) = box.chooseCopies(copies)
}
