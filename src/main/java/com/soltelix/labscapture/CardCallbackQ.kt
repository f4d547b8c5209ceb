package com.soltelix.labscapture

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Network callback built with the no-argument constructor; forwards every event to the handler. */
private class CardCallbackQ(h: CardCallbackHandler) : ConnectivityManager.NetworkCallback() {
    private val h = h
    override fun onAvailable(network: Network) { h.available(network) }
    /**
     * Only the capabilities are passed on; the handler is not told which network they belong to.
     */
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) { h.capabilities(caps) }
    /**
     * No network ever matched the request: the waiter on first gets null instead of a network.
     */
    override fun onUnavailable() { h.first.complete(null) }
    override fun onLost(network: Network) { h.onLost(network) }
}
