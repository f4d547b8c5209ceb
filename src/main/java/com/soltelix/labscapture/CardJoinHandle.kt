package com.soltelix.labscapture

import android.net.ConnectivityManager
import android.net.Network

/** The joined network and the callback registered for it. */
class CardJoinHandle(
    val network: Network,
    val callback: ConnectivityManager.NetworkCallback,
)
