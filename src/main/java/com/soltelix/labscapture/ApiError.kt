package com.soltelix.labscapture

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

/**
 * Why a call to the server did not succeed.
 */
sealed class ApiError(message: String) : Exception(message) {

    /**
     * The server was reached and answered with something other than success.
     *
     * [code] is the HTTP status. A 4xx means the server understood the request
     * and refused it; re-sending the same bytes will be refused again.
     * [body] is the whole reply, for callers that read more than the error word.
     */
    class Http(val code: Int, val serverMessage: String, val body: String = "", val retryAfterMs: Long? = null) :
        ApiError("${meaning(code)} ($code: $serverMessage)")

    /**
     * The request never got an answer.
     */
    class Transport(val underlying: Throwable) :
        ApiError(transportMeaning(underlying))

    /** The configured URL is not a URL at all. */
    class BadUrl : ApiError("The server URL is not valid.")

    /**
     * True when this is a [Transport] error whose cause is a connectivity
     * failure, i.e. the network rather than the photo was at fault.
     */
    fun isConnectivity(): Boolean =
        (this as? Transport)?.let { isConnectivityFailure(it.underlying) } ?: false

    /**
     * These run while a subclass is still calling the ApiError constructor, before any instance
     * exists. In every when below the first matching branch wins. ConnectException,
     * NoRouteToHostException and PortUnreachableException are SocketExceptions, so listing
     * SocketException first would swallow them. SSLException and a plain IOException are not
     * counted as connectivity failures.
     */
    companion object {
        /**
         * What an HTTP status means in a sentence a person can act on.
         */
        fun meaning(code: Int): String = when (code) {
            // Single codes stay above the ranges. With 400..499 first, 429 would read as a
            // permanent refusal instead of a retry, and these codes would lose their own wording.
            401, 403 -> "This device is not authorised. Its key may have been revoked."
            404 -> "The server does not have that any more."
            // A 409 is worded as already recorded, not as a failure.
            409 -> "Already recorded, nothing more to send."
            413 -> "The photo is too large for the server to accept."
            415 -> "The server will not accept that file type."
            429 -> "The server is asking us to slow down. Retrying."
            in 500..599 -> "The server hit an error on its side. Retrying."
            in 400..499 -> "The server rejected this and will keep rejecting it."
            else -> "Unexpected reply from the server."
        }

        /**
         * What a transport failure means, in terms a person can act on.
         */
        fun transportMeaning(error: Throwable): String = when (error) {
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is PortUnreachableException,
                -> "Cannot reach the server at that address."
            is SocketTimeoutException ->
                "The connection timed out. It may just be slow here."
            is SSLException ->
                "The secure connection to the server failed."
            is SocketException ->
                "The connection dropped mid-send. Retrying."
            is IOException -> error.message ?: "No connection. Waiting for one."
            else -> error.message ?: "Something went wrong talking to the server."
        }

        /**
         * True when a failure came from the network, not from the server.
         */
        fun isConnectivityFailure(error: Throwable): Boolean = when (error) {
            is UnknownHostException, is ConnectException, is NoRouteToHostException,
            is PortUnreachableException, is SocketTimeoutException, is SocketException,
                -> true
            else -> false
        }
    }
}
