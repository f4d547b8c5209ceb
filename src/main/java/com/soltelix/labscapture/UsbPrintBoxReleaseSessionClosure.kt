package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/** Closes the printer's session once no print is using it. */
class UsbPrintBoxReleaseSessionClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Taken under the lock, so it waits for any session user currently holding it.
        box.lock.withLock { box.closeSession() }
    }
}
