package com.soltelix.labscapture

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager

/**
 * The phone's battery and network, as the session heartbeat reports them.
 */
object DevicePower {

    /** One reading; a part the phone would not tell is null. */
    data class Reading(
        val batteryPercent: Int? = null,
        val networkQuality: String? = null,
        val onExternalPower: Boolean? = null,
    )

    /** Read the battery from its sticky broadcast and the kind of the default network. */
    fun read(ctx: Context): Reading {
        val battery = runCatching {
            ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }.getOrNull()
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        return Reading(
            batteryPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
            networkQuality = runCatching { network(ctx) }.getOrNull(),
            onExternalPower = if (plugged >= 0) plugged != 0 else null,
        )
    }

    /** "wifi", "wired", "cellular" or "none". */
    fun network(ctx: Context): String {
        val manager = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "none"
        }
    }
}
