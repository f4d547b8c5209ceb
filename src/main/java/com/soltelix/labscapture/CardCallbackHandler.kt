package com.soltelix.labscapture

import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo

import kotlinx.coroutines.CompletableDeferred

/**
 * What lands in a network callback, pulled out so it is testable without a card.
 * onNetwork is "available", onLost is "lost", onSsid is "capabilities".
 */
internal class CardCallbackHandler(
    val first: CompletableDeferred<Network?>,
    val onNetwork: (Network) -> Unit,
    val onLost: (Network) -> Unit,
    val onSsid: (String) -> Unit,
) {
    fun available(network: Network) {
        onNetwork(network)
        // onNetwork runs first, so whoever awaits first sees the network already reported. Only
        // the first complete call sets the value, and later networks leave it unchanged.
        first.complete(network)
    }

    /**
     * Capabilities changed for this network: reports the cleaned SSID from its
     * WifiInfo, if any. Does not complete [first].
     */
    fun capabilities(caps: NetworkCapabilities) {
        // Returns without calling onSsid when the transport info is not a WifiInfo or when
        // cleanSsid gives null.
        val ssid = CardJoin.cleanSsid((caps.transportInfo as? WifiInfo)?.ssid) ?: return
        onSsid(ssid)
    }
}
