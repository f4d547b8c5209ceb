package com.soltelix.labscapture

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Network callback built with the flags argument (`1` = FLAG_INCLUDE_LOCATION_INFO); forwards every event to the handler. */
private class CardCallbackS(h: CardCallbackHandler) : ConnectivityManager.NetworkCallback(1) {
    /**
     * The flag asks the platform to keep location-sensitive fields in the capabilities this
     * callback receives.
     */
    private val h = h
    override fun onAvailable(network: Network) { h.available(network) }
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { h.capabilities(caps) }
    /**
     * No match for the request: first completes with null rather than a network.
     */
    override fun onUnavailable() { h.first.complete(null) }
    override fun onLost(network: Network) { h.onLost(network) }
}
