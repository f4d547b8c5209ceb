/*
 * Wraps a PrintBox so that invoking it suspends on bindNetwork.
 */
package com.soltelix.labscapture

internal class PrintBoxConnectBindNetworkClosure(
    private val box: PrintBox,
) : suspend () -> Unit {
    override suspend fun invoke() {
        box.bindNetwork()
    }
}
