package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Routes uploads over cellular by requesting the device's cellular network
 * and publishing it to [CellularRoute] while the request is held.
 *
 * It never changes the system default network; only the request made here
 * is added, and [stop] releases it again.
 */
class CellularUploads(private val context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null

    val running: Boolean
        get() = callback != null

    /** Is a cellular data network present at all right now? */
    fun available(): Boolean {
        val m = cm ?: return false
        return try {
            m.allNetworks.any { n ->
                m.getNetworkCapabilities(n)
                    ?.run {
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                            hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    } ?: false
            }
        } catch (_: Throwable) {
            false
        }
    }

    fun start() {
        // A second start while the request is held does nothing, so at most one cellular request
        // is ever outstanding.
        if (callback != null) return
        val m = cm ?: return
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                CellularRoute.network = network
            }

            override fun onLost(network: Network) {
                // Only clears the route if the lost network is the one published here, so losing
                // an older network cannot wipe a newer one from onAvailable.
                if (CellularRoute.network == network) {
                    CellularRoute.network = null
                }
            }
        }
        try {
            m.requestNetwork(request, cb)
            // Set only after requestNetwork succeeds, so a failed request leaves running false and
            // the next start can try again.
            callback = cb
        } catch (t: Throwable) {
            Tlog.w("cellular uploads could not start", t)
        }
    }

    fun stop() {
        val cb = callback ?: return
        // Cleared before unregistering, so running and the route read as off even if unregister
        // throws.
        callback = null
        CellularRoute.network = null
        try {
            cm?.unregisterNetworkCallback(cb)
        } catch (_: Throwable) {
        }
    }
}
