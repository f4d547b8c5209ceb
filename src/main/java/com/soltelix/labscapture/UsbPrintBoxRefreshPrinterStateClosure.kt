/*
 * Runs one pass of the USB printer state machine and sets box.link to NO_DEVICE, NEEDS_PERMISSION,
 * OPENING, OPEN or FAILED, depending on how far the pass gets before it returns early. Only the
 * first printer found is considered. Replacing the session and reading status both happen under
 * box.lock, so neither can cross a print job's commands.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * One look at the USB port: find the printer, ask for access once, open it (after
 * the retry backoff), then read its status, and its media and prints left every
 * [UsbPrintBox.INFO_REFRESH_MILLIS].
 */
class UsbPrintBoxRefreshPrinterStateClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val manager = AndroidDnpUsb.manager(box.context)
        val device = AndroidDnpUsb.findPrinters(manager).firstOrNull()
        if (device == null) {
            // The loss is logged only on the transition, so repeated passes with nothing attached
            // add nothing more to the diag log.
            if (box.link != UsbLinkState.NO_DEVICE) box.diag("no printer on the USB port")
            box.lock.withLock { box.closeSession() }
            box.link = UsbLinkState.NO_DEVICE
            box.forgetPrinterFacts()
            return
        }
        if (!manager.hasPermission(device)) {
            box.link = UsbLinkState.NEEDS_PERMISSION
            // shouldAsk compares the device with the last name and id asked, so the system dialog
            // comes up once per device until permissionAsk is reset.
            if (box.permissionAsk.shouldAsk(device.deviceName, device.deviceId)) box.askPermission()
            return
        }
        // The device is reopened when there is no session, or when the printer now has a different
        // device name than the one that was opened.
        if (box.session == null || box.openDevice?.deviceName != device.deviceName) {
            val now = System.currentTimeMillis()
            // This is the backoff: however often the poll runs, an open is tried at most once per
            // RETRY_OPEN_MILLIS, and that holds for failing opens too.
            if (now - box.lastOpenAttempt < UsbPrintBox.RETRY_OPEN_MILLIS) return
            box.lastOpenAttempt = now
            box.link = UsbLinkState.OPENING
            try {
                val link = AndroidDnpUsb.open(manager, device)
                box.lock.withLock {
                    // The old session is closed inside the lock before the new one is stored, so
                    // no caller can see a half-replaced session.
                    box.closeSession()
                    box.session = DnpSession(link, box::diag)
                    box.openDevice = device
                }
            } catch (e: DnpIoException) {
                box.failure = e.message
                box.link = UsbLinkState.FAILED
                box.diag("could not open ${device.deviceName}: ${e.message}")
                return
            }
            box.model = DnpUsbIds.modelName(device.vendorId, device.productId, device.productName)
            box.failure = null
            // Setting lastInfoAt to zero makes the check below read media and prints left on this
            // same pass after a fresh open.
            box.lastInfoAt = 0L
            box.link = UsbLinkState.OPEN
            box.diag("opened ${box.model} at ${device.deviceName}")
        }
        box.lock.withLock {
            val s = box.session ?: return@withLock
            try {
                box.statusCode = s.status()
            } catch (e: DnpIoException) {
                // A failed status read drops the session, so the next pass goes back through the
                // open path, subject to the backoff.
                box.closeSession()
                box.failure = e.message
                box.link = UsbLinkState.FAILED
                return@withLock
            }
            if (System.currentTimeMillis() - box.lastInfoAt >= UsbPrintBox.INFO_REFRESH_MILLIS) box.readInfo(s)
        }
    }
}
