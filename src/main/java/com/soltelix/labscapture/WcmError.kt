package com.soltelix.labscapture

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Failures from the print box, in people's words. The technical bit is kept
 * separately ([Rejected.detail], [Unreachable.why]).
 */
sealed class WcmError(message: String) : Exception(message) {
    /** Couldn't reach the box at all: wrong address, not on its WiFi, it's off. */
    class Unreachable(val why: String) : WcmError(why)

    /** The box answered but said no, with its own reason if it gave one. */
    class Rejected(val status: Int, val detail: String) : WcmError(detail)

    /** It answered, but not with something this app understands. */
    class BadResponse(val why: String) : WcmError(why)

    /**
     * Branch order matters: ConnectException and NoRouteToHostException are both SocketExceptions,
     * so they must be tested before the general SocketException branch or they would get the
     * dropped-connection text. Anything else falls back to its own message, or a generic line when
     * it has none.
     */
    companion object {
        /**
         * What a transport-level failure means for a person rather than for us.
         */
        fun transportMeaning(e: Throwable): String = when (e) {
            is SocketTimeoutException ->
                "The print box did not answer in time. It may be busy or the WiFi may be weak here."
            is ConnectException, is NoRouteToHostException ->
                "Nothing answered at that address. Check the print box is powered on " +
                        "and that this phone is on its WiFi."
            is UnknownHostException -> "That address could not be found on this network."
            is SocketException -> "The connection to the print box dropped. Check this phone is still on its WiFi."
            else -> e.message ?: "The print box could not be reached."
        }
    }
}
