package com.soltelix.labscapture

import java.util.concurrent.CancellationException

/**
 * Turns printing on for the current event. The backend must confirm the change
 * before it is recorded locally, then the print station list is refreshed.
 *
 * Returns null on success, a short failure reason otherwise.
 */
suspend fun AppStore.turnOnEventPrinting(): String? {
    val ev = event ?: return TurnOnPrinting.failureLine(IllegalStateException("no event"))
    val c = client ?: return TurnOnPrinting.failureLine(IllegalStateException("no client"))
    val enabled = try {
        c.setEventPrinting(ev.id, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return TurnOnPrinting.failureLine(e)
    }
    if (enabled != true) return TurnOnPrinting.failureLine(IllegalStateException("not confirmed"))
    confirmEventPrintingOn(ev.id)
    refreshPrintStations()
    return null
}
