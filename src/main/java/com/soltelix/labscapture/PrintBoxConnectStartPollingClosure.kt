/*
 * Wraps a PrintBox so that invoking it suspends on startPolling.
 */
package com.soltelix.labscapture

internal class PrintBoxConnectStartPollingClosure(
    private val box: PrintBox,
) : suspend () -> Unit {
    override suspend fun invoke() {
        box.startPolling()
    }
}
