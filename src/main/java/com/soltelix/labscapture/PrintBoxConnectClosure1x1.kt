package com.soltelix.labscapture

internal class PrintBoxConnectClosure1x1(
    private val box: PrintBox,
) : suspend () -> Unit {
    override suspend fun invoke() {
        box.bindNetwork()
    }
}
