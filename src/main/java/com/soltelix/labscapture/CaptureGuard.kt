package com.soltelix.labscapture

import java.util.concurrent.CancellationException

/**
 * Runs [block] for one capture so that an unexpected throw does not escape: it is
 * logged, [onFailure] is called and false is returned. Cancellation is rethrown.
 */
suspend fun guardedCapture(
    name: String?,
    onFailure: () -> Unit,
    block: suspend () -> Boolean,
): Boolean = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is control flow, not a failure.
    throw e
} catch (t: Throwable) {
    // The "unnamed" fallback keeps the log line readable when no name is given.
    Tlog.w("handleCaptured: ${name ?: "unnamed"} threw and was NOT confirmed saved", t)
    // Runs only for non-cancellation throws, and the false result marks the shot as not confirmed
    // saved.
    onFailure()
    false
}
