package com.soltelix.labscapture

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The cellular consent loop: it owns the CellularUploads route, remembers
 * the opt-in and the "not now" deferral in prefs, and turns each
 * [UploadStallWatch] observation into the banner state -- all decisions
 * delegated to [CellularPolicy].
 */
class CellularUploadsController(
    private val context: Context,
    private val prefs: SharedPreferences,
) {
    private val route = CellularUploads(context)
    private val watch = UploadStallWatch()

    /** Epoch millis cellular stays on until; persisted in prefs. */
    private var untilMillis by mutableLongStateOf(prefs.getLong(UNTIL_KEY, 0L))

    /** Epoch millis the stall question may next be asked (set by "not now"). */
    private var askAgainAt by mutableLongStateOf(prefs.getLong(ASK_AGAIN_KEY, 0L))

    /**
     * Read from the persisted deadline so an opt-in survives a restart; the route itself is only
     * started by the first tick or turnOn.
     */
    var active by mutableStateOf(CellularPolicy.isOn(untilMillis, System.currentTimeMillis()))
        private set
    var bannerShown by mutableStateOf(false)
        private set
    var bannerBox by mutableStateOf(false)
        private set

    /** User approved cellular through lastDay. Starts the route now. */
    fun turnOn(lastDay: String, nowMillis: Long = System.currentTimeMillis()) {
        untilMillis = CellularPolicy.until(lastDay, nowMillis)
        prefs.edit().putLong(UNTIL_KEY, untilMillis).apply()
        active = true
        bannerShown = false
        watch.reset()
        route.start()
    }

    /** Turns cellular off and releases the route at once. */
    fun turnOff() {
        // 0 matches the default read when the key is absent.
        untilMillis = 0L
        prefs.edit().putLong(UNTIL_KEY, 0L).apply()
        active = false
        route.stop()
    }

    /** "Not now": hide the banner, ask again in 30 minutes. */
    fun notNow(nowMillis: Long = System.currentTimeMillis()) {
        // 1,800,000 ms is 30 minutes, e.g. now 10:00 asks again from 10:30.
        askAgainAt = nowMillis + 1_800_000L
        prefs.edit().putLong(ASK_AGAIN_KEY, askAgainAt).apply()
        bannerShown = false
    }

    /** Called once per queue refresh: keeps the route in line with the policy
     *  and re-evaluates the one-tap question. */
    fun tick(
        nowMillis: Long,
        queue: QueueSnapshot,
        networkQuality: String,
        boxConnected: Boolean,
        eventOpen: Boolean,
    ) {
        val on = CellularPolicy.isOn(untilMillis, nowMillis)
        if (on != active) active = on
        // A route that failed to start is retried on every tick while the policy says on, and one
        // whose deadline passed is released here.
        if (on && !route.running) route.start()
        if (!on && route.running) route.stop() // lapsed
        val stalled = watch.observe(
            nowMillis,
            queue.uploads,
            queue.headAttempts,
            queue.credentialRejected,
        )
        val shouldAsk = CellularPolicy.shouldAsk(
            stalled,
            eventOpen,
            on,
            route.available(),
            networkQuality,
            boxConnected,
            nowMillis,
            askAgainAt,
        )
        // bannerShown can also be cleared by notNow or turnOn between ticks; this recomputes it
        // each refresh.
        if (shouldAsk != bannerShown) bannerShown = shouldAsk
        // Remember whether the box was connected while the question is shown.
        if (shouldAsk) bannerBox = boxConnected
    }

    companion object {
        const val UNTIL_KEY = "cellularUploadsUntil"
        const val ASK_AGAIN_KEY = "cellularAskAgainAt"
    }
}
