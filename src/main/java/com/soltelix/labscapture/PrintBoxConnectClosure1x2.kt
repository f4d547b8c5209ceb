package com.soltelix.labscapture

internal class PrintBoxConnectClosure1x2(
    private val box: PrintBox,
) : suspend () -> Unit {
    override suspend fun invoke() {
        box.startPolling()
    }
}
