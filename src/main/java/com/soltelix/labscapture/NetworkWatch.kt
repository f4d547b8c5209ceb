package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Reports whether the phone currently has a validated, internet-capable default network.
 *
 * NetworkStatus owns the tristate and the transition logic; the Android callback
 * just forwards events and keeps the publish-on-change discipline.
 */
class NetworkWatch(context: Context, private val onChange: (online: Boolean, wake: Boolean) -> Unit) {
    /**
     * Null when the system service is unavailable; start() then does nothing.
     */
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private val status = NetworkStatus()
    @Volatile private var lastReported: Boolean? = null
    private fun report(wake: Boolean) {
        // An unknown (null) state counts as offline, so a decision never treats "not yet known" as
        // up.
        val now = status.reachable == true
        // Publishes only real changes unless wake forces it; lastReported starts null, so the
        // first report always goes out.
        if (wake || now != lastReported) { lastReported = now; onChange(now, wake) }
    }
    private var callback: ConnectivityManager.NetworkCallback? = null
    val reachable: Boolean?
        get() = status.reachable

    fun start() {
        // Calling start twice is a no-op while a callback is registered.
        if (callback != null) return
        val current = manager ?: return
        val netCb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: NetworkCapabilities,
            ) {
                val validated =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // The network's string form keys the per-network state inside NetworkStatus.
                val key = network.toString()
                report(status.onCapabilities(key, validated))
            }

            override fun onLost(network: Network) {
                val key = network.toString()
                status.onLost(key)
                report(false)
            }
        }
        // Be explicit about "no network right now": the callback alone stays silent
        // when nothing was there from the start, which a decision must not read as "up".
        if (runCatching { current.activeNetwork }.getOrNull() == null) status.markNone()
        val registered = runCatching { current.registerDefaultNetworkCallback(netCb) }
        // Only a successfully registered callback is kept, so stop() never unregisters a foreign
        // one and a later start() can try again.
        if (registered.isSuccess) callback = netCb
        registered.exceptionOrNull()?.let { Tlog.w("network watch could not register", it) }
    }

    fun stop() {
        val netCb = callback ?: return
        // Cleared before unregistering, so a throwing unregister still leaves the watch
        // restartable.
        callback = null
        runCatching { manager?.unregisterNetworkCallback(netCb) }
    }

}
