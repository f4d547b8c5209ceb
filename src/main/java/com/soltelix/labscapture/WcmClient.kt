package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Requests a Wi-Fi network without the internet capability and waits up to
 * [timeoutSeconds] for it to become available.
 *
 * Returns the network together with its callback, or null if the request failed
 * or no network became available in time.
 */
fun requestPrintNetwork(
    context: Context,
    timeoutSeconds: Long = 8,
): Pair<Network, ConnectivityManager.NetworkCallback>? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    val latch = CountDownLatch(1)
    var captured: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) {
            captured = net
            latch.countDown()
        }
    }

    runCatching { cm.requestNetwork(request, callback) }.onFailure { return null }
    latch.await(timeoutSeconds, TimeUnit.SECONDS)
    val net = captured
    if (net == null) {
        runCatching { cm.unregisterNetworkCallback(callback) }
        return null
    }
    return net to callback
}
