package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The watch loop: read the printer's state, then wait a poll interval, for as long as it runs. */
class UsbPrintBoxActivateClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            box.refresh()
            delay(UsbPrintBox.POLL_MILLIS)
        }
    }
}
