package com.soltelix.labscapture.redesign

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.soltelix.labscapture.AppStore
import com.soltelix.labscapture.CaptureSource
import com.soltelix.labscapture.TetheredCamera
import com.soltelix.labscapture.WifiCardCamera
import kotlinx.coroutines.delay

const val PREFS = "redesign"

/**
 * The redesign wiring: the claim-facts adapter plus the setup-state flag, read for the
 * store's current event and capture source.
 */
class RedesignSession internal constructor(
    val adapter: ClaimFactsAdapter,
    private val store: AppStore,
    private val tether: TetheredCamera,
    private val setupStore: SetupStore,
) {
    /**
     * Rebuilt on each call so it follows the store's current event and the tether's current
     * source; null while no event is open.
     */
    private fun setupNow(): SetupProgress? {
        val eventId = store.event?.id ?: return null
        return SetupProgress(setupStore, eventId, claimSourceOf(tether.source))
    }

    /** Whether first-time setup has been started for the current event. */
    fun setupInProgress(): Boolean = setupNow()?.started == true

    /** Clears the setup progress for the current event, if there is one. */
    fun endSetup() { setupNow()?.reset() }

    internal fun progress(): SetupProgress? = setupNow()
}

/**
 * Exhaustive when: a new CaptureSource must get a mapping here.
 */
internal fun claimSourceOf(s: CaptureSource): ClaimSource = when (s) {
    CaptureSource.PHONE -> ClaimSource.PHONE
    CaptureSource.TETHERED -> ClaimSource.CABLE
    CaptureSource.WIFI_CARD -> ClaimSource.WIFI
}

/** Composition-scoped session; its claim adapter runs while the session is composed. */
@Composable
fun rememberRedesignSession(
    store: AppStore,
    tether: TetheredCamera,
    wifiCard: WifiCardCamera,
): RedesignSession {
    val context = LocalContext.current
    val setupStore = remember(context) {
        SharedPrefsStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
    val session = remember(store, tether, wifiCard) {
        // The adapter is built before the session exists, so its setup lambda reaches the session
        // through this one-slot box; it yields null until the also block fills it.
        val boxed = arrayOfNulls<RedesignSession>(1)
        val adapter = ClaimFactsAdapter(
            sources = AppClaimSources(store, tether, wifiCard),
            setup = { boxed[0]?.progress() },
            seenStore = setupStore,
        )
        RedesignSession(adapter, store, tether, setupStore).also { boxed[0] = it }
    }
    // Keyed on the session: a new session cancels the old adapter run and starts a fresh one.
    LaunchedEffect(session) { session.adapter.run() }
    return session
}

/** Records that first-time setup started for the event on the given capture source. */
fun markSetupStarted(context: Context, eventId: String, source: CaptureSource, nowMillis: Long) {
    // Opens the same prefs file as the session, so a start recorded here shows in setupInProgress
    // for that event and source.
    val setupStore = SharedPrefsStore(
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    SetupProgress(setupStore, eventId, claimSourceOf(source)).markSetupStarted(nowMillis)
}

/** The cable sighting's device name, re-read every [everyMillis]. */
@Composable
fun rememberCableSighting(everyMillis: Long = 2_000): String? {
    val context = LocalContext.current
    // Read once on first composition; the loop then refreshes it, so a change shows within
    // everyMillis (2 s by default).
    val sighting = remember { mutableStateOf(CableSighting.name(context)) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(everyMillis)
            sighting.value = CableSighting.name(context)
        }
    }
    return sighting.value
}
