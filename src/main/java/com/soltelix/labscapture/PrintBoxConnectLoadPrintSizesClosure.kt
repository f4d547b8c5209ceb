/*
 * Wraps a PrintBox so that invoking it suspends on loadPrintSizes.
 */
package com.soltelix.labscapture

internal class PrintBoxConnectLoadPrintSizesClosure(
    private val box: PrintBox,
) : suspend () -> Unit {
    override suspend fun invoke() {
        box.loadPrintSizes()
    }
}
