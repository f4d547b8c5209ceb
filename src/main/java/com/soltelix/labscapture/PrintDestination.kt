package com.soltelix.labscapture

/**
 * Decides whether a slot card's tap starts printing, and where that print goes.
 *
 * Explicit facts in, a value out, no Android and no network.
 */
object PrintDestination {

    /**
     * The master switch, as it reads to the operator: on when the event enables printing, or
     * when no method is stored yet (the event is not known yet).
     */
    fun masterOn(printingEnabled: Boolean, methodStored: Boolean): Boolean =
        printingEnabled || !methodStored

    /**
     * A reachable box with printing on wins; otherwise the station, if there is one and the event
     * prints; otherwise the box if its printing is on, even though it was not reached; else nothing.
     */
    fun choose(
        boxPrintingOn: Boolean,
        boxReachable: Boolean,
        hasStation: Boolean,
        eventPrints: Boolean,
    ): PrintRoute =
        if (boxPrintingOn && boxReachable) PrintRoute.BOX
        else if (hasStation && eventPrints) PrintRoute.STATION
        else if (boxPrintingOn) PrintRoute.BOX
        else PrintRoute.NONE
}
