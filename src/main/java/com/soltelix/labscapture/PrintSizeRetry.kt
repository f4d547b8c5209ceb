package com.soltelix.labscapture

/**
 * When the catalogue of paper formats should be asked for again: only while
 * reachable, still without sizes, and not already asking.
 */
object PrintSizeRetry {
    /**
     * Stops repeat requests while one is out or once sizes are held, and asks nothing while
     * unreachable.
     */
    fun shouldAsk(reachable: Boolean, haveSizes: Boolean, alreadyAsking: Boolean): Boolean =
        reachable && !haveSizes && !alreadyAsking
}
