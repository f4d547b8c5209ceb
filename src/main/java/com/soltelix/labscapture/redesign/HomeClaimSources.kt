package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.AppStore
import com.soltelix.labscapture.CaptureSource
import com.soltelix.labscapture.QueueSnapshot
import com.soltelix.labscapture.RollItem

/** Real ClaimSources backed by AppStore (the live runtime truth feeds the engine). */
class HomeClaimSources(
    private val store: AppStore,
    override val eventId: String?,
    private val cableName: String?,
) : ClaimSources {
    // No capture screen yet: the source it opens on, the first enabled one.
    override val source: CaptureSource get() = store.enabledSources.first()
    /**
     * cableName serves as both the tether name and the camera model.
     */
    override val tetherConnectedName get() = cableName
    override val tetherNotReceiving get() = false
    override val cameraModel get() = cableName
    /**
     * The make is never known here, nor are the clock offset or wifi card.
     */
    override val cameraMake: String? get() = null
    override val rawOnlyNoticeShown get() = false
    override val clockOffsetSeconds: Double? get() = null
    override val wifiCardJoined get() = false
    override val wifiCardName: String? get() = null
    override val reachable get() = store.networkReachable
    /**
     * toList() snapshots the roll, so later roll changes don't alter this list.
     */
    override val rollItems: List<RollItem> get() = store.roll.items.toList()
    override val queue: QueueSnapshot get() = store.queueState
    override val screenKeptOn get() = store.keepScreenOn
}
