/*
 * Exposes the app's current capture state through the ClaimSources interface. Every property is a
 * getter that reads the store, tether or Wi-Fi card fresh on each access, so nothing is cached.
 * When the tether or card is absent, the values that depend on it fall back to null, false or
 * zero.
 */
package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.AppStore
import com.soltelix.labscapture.CaptureSource
import com.soltelix.labscapture.QueueSnapshot
import com.soltelix.labscapture.RollItem
import com.soltelix.labscapture.TetheredCamera
import com.soltelix.labscapture.WifiCardCamera

/**
 * Production [ClaimSources]: reads the current values straight off [AppStore],
 * the tethered camera and the Wi-Fi card, either of which may be absent.
 */
class AppClaimSources(
    private val store: AppStore,
    private val tether: TetheredCamera?,
    private val wifiCard: WifiCardCamera?,
) : ClaimSources {

    override val eventId: String? get() = store.event?.id
    /**
     * With no tether, this uses the first enabled source. first() throws if that collection is
     * empty.
     */
    override val source: CaptureSource get() = tether?.source ?: store.enabledSources.first()
    override val tetherConnectedName: String?
        get() = (tether?.state as? TetheredCamera.State.Connected)?.name
    override val tetherNotReceiving: Boolean get() = tether?.notReceiving ?: false
    override val cameraModel: String? get() = tether?.cameraIdentity?.model
    override val cameraMake: String? get() = tether?.cameraIdentity?.make

    // True once the tether has recorded a raw-only notice for the session.
    override val rawOnlyNoticeShown: Boolean get() = tether?.rawOnlyNotice != null

    override val clockOffsetSeconds: Double? get() = tether?.clockOffsetSeconds
    /**
     * When wifiCard is null, the state is null and both type checks fail, so this yields false.
     */
    override val wifiCardJoined: Boolean
        get() = wifiCard?.state.let {
            it is WifiCardCamera.State.Connected ||
                it is WifiCardCamera.State.AwaitingImportChoice
        }
    /**
     * Falls back to the SSID, and is null when neither is set.
     */
    override val wifiCardName: String? get() = wifiCard?.cardName ?: wifiCard?.cardSsid
    override val reachable: Boolean? get() = store.networkReachable
    /**
     * toList gives a new list, so later changes to the roll's items don't show through it.
     */
    override val rollItems: List<RollItem> get() = store.roll.items.toList()
    override val queue: QueueSnapshot get() = store.queueState
    override val screenKeptOn: Boolean get() = store.keepScreenOn
    /**
     * Any one signal is enough. For example, with no tether and a card whose pendingCount is 2,
     * this is true.
     */
    override val cameraTransferring: Boolean
        get() = tether?.importProgressText != null ||
            (tether?.framesInFlight ?: 0) > 0 ||
            (wifiCard?.pendingCount ?: 0) > 0 ||
            (wifiCard?.state is WifiCardCamera.State.AwaitingImportChoice)
}
