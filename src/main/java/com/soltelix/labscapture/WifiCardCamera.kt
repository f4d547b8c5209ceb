package com.soltelix.labscapture

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Requests a WiFi network without internet capability (the card's own access
 * point) and waits up to [timeoutSeconds] for it to become available.
 *
 * @return the network plus its callback on success, or null if no network came
 *         up in time. The caller unregisters the callback when it is done with
 *         the card.
 */
fun requestCardNetwork(
    context: Context,
    timeoutSeconds: Long = 8,
): Pair<Network, ConnectivityManager.NetworkCallback>? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    val latch = CountDownLatch(1)
    var found: Network? = null
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(net: Network) {
            found = net
            latch.countDown()
        }
    }
    cm.requestNetwork(request, callback)
    latch.await(timeoutSeconds, TimeUnit.SECONDS)
    val net = found
    if (net == null) {
        try { cm.unregisterNetworkCallback(callback) } catch (_: Throwable) {}
        return null
    }
    return net to callback
}

/** Folder names from a listing whose lines look like `304,/DCIM/100MEDIA,2`. */
fun parseDcimFolders(raw: String): List<String> = raw.lineSequence().mapNotNull { line ->
    val t = line.split(",")
    if (t.size < 2 || !t[0].startsWith("/DCIM")) null
    else t[1].trim().takeIf { it.isNotEmpty() && !it.endsWith("MSC") }
}.toList()

/**
 * JPEG names and sizes from a listing whose lines look like
 * `303,/DCIM/100MEDIA/DSCF0040.JPG,2620554`. A size that doesn't parse is 0.
 */
fun parseJpegListing(raw: String): List<Pair<String, Int>> = raw.lineSequence().mapNotNull { line ->
    val t = line.split(",")
    if (t.size < 3) null
    else t[1].trim().takeIf {
        it.lowercase().let { f -> f.endsWith(".jpg") || f.endsWith(".jpeg") }
    }?.let { it to (t[2].toIntOrNull() ?: 0) }
}.toList()
