package com.soltelix.labscapture

import java.util.concurrent.CancellationException

/**
 * Network calls whose failure should read as "no answer".
 */
object GroupNet {
    /**
     * Runs [block] and returns null instead of throwing. Cancellation is
     * still rethrown.
     */
    suspend fun <T> orNull(block: suspend () -> T): T? = try {
        // The cancellation catch must stay first. It is an Exception too, so the general catch
        // would otherwise swallow it.
        block()
    } catch (e: CancellationException) {
        // Let cancellation propagate instead of turning it into a null.
        throw e
    } catch (e: Exception) {
        // Any other failure is the same answer here: nothing.
        null
    }
}
