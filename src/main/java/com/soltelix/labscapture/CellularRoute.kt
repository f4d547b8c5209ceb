package com.soltelix.labscapture

import android.net.Network
import java.net.URL
import java.net.URLConnection

/**
 * The opt-in cellular route. While [network] is set, connections opened
 * through [open] are bound to it; otherwise they use the default network.
 */
object CellularRoute {
    @Volatile
    var network: Network? = null

    /** The connection the uploader opens: over the bound network whenever one is set. */
    fun open(url: URL): URLConnection {
        // The value is read once into a local, so a concurrent clear cannot slip between the check
        // and the call.
        val bound = network ?: return url.openConnection()
        return bound.openConnection(url)
    }
}
