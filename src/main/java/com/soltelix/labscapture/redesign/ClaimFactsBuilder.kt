package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.CameraClock
import com.soltelix.labscapture.CaptureSource
import com.soltelix.labscapture.DeliveryState
import com.soltelix.labscapture.PhotoDelivery

/**
 * Translates the live capture state (as read through the seams) into a [ClaimFacts] snapshot.
 * Pure and synchronous: the caller gathers [ClaimSources], the setup progress, and the clock,
 * while the [ClaimMemory] accumulates evidence across successive builds.
 */
object ClaimFactsBuilder {

    /** Arrival modes that mark a photo as coming from a camera (direct transfer / card catch-up / import). */
    private val cameraModes = setOf("live", "card_catchup", "import_button")

    /**
     * This `when` covers every enum value, so a new [CaptureSource] fails to compile until it is
     * mapped here.
     */
    private fun toSource(s: CaptureSource): ClaimSource = when (s) {
        CaptureSource.PHONE -> ClaimSource.PHONE
        CaptureSource.TETHERED -> ClaimSource.CABLE
        CaptureSource.WIFI_CARD -> ClaimSource.WIFI
    }

    /**
     * @param nowMillis current wall-clock time in milliseconds.
     * @param setup the once-per-event setup [SetupProgress]; when null the test shot reads [TestShotState.NONE].
     */
    fun build(src: ClaimSources, memory: ClaimMemory, setup: SetupProgress?, nowMillis: Long): ClaimFacts {
        // Integer division truncates; for example 1_999 ms becomes 1 s.
        val nowSeconds = nowMillis / 1000
        val eventId = src.eventId
        val connectedName = src.tetherConnectedName
        val connected = connectedName != null
        // The memory must observe this tick before its flags are read into the result below, or
        // those fields would lag one tick behind.
        memory.observe(eventId, connected, src.wifiCardJoined, nowSeconds, src.source)

        // With no event, nothing counts: photosOnPhone is 0 and lastPhotoAt is null.
        val items = if (eventId == null) emptyList() else src.rollItems.filter { it.eventId == eventId }
        val q = src.queue

        var sent = 0
        var waiting = 0
        var stranded = 0
        var unknownOriginNotOnline = 0
        var everSent = false
        for (item in items) {
            val cameraShot = item.arrivalMode in cameraModes
            // Any camera-mode photo sets this, whatever its delivery state.
            if (cameraShot) everSent = true
            // The photo's age is passed in milliseconds, e.g. now 10_000 minus dateMillis 4_000
            // gives 4_000.
            when (PhotoDelivery.state(item.id, q, nowMillis - item.dateMillis)) {
                is DeliveryState.Sent -> sent++
                is DeliveryState.Sending, DeliveryState.Waiting -> {
                    waiting++
                    if (!cameraShot) unknownOriginNotOnline++
                }
                is DeliveryState.Stranded -> {
                    stranded++
                    if (!cameraShot) unknownOriginNotOnline++
                }
            }
        }

        if (eventId != null) {
            // Built from every roll item, not only this event's, so a queued upload whose photo
            // belongs to another event is not taken as an orphan.
            val rollIds = HashSet<String>().also { set -> src.rollItems.forEach { set.add(it.id) } }
            // Queued uploads whose photo is not in the roll count as waiting and of unknown origin.
            val orphanIds = (q.pendingUploadIds + listOfNotNull(q.currentUploadId))
                .filterTo(HashSet()) { it !in rollIds }
            // The set drops an id that is both pending and current, so it is counted once.
            waiting += orphanIds.size
            unknownOriginNotOnline += orphanIds.size
        }

        // Resolve the test shot from the setup progress when present; otherwise stay on NONE.
        val testShot = setup?.observe(items) { PhotoDelivery.state(it.id, q, nowMillis - it.dateMillis) is DeliveryState.Sent }
            ?: TestShotState.NONE

        // Pending work beyond the uploads.
        val deferredOps = maxOf(0, q.pending - q.uploads)
        // Pending uploads belonging to other events.
        val elsewhereUploads = if (eventId == null) q.uploads
            else q.uploadsByEvent.filterKeys { it != eventId }.values.sum()

        // Computed once because wifiCardName and rawOnly below both depend on it.
        val source = toSource(src.source)

        // cameraName falls back to the tether name when no model is known; the clock offset is
        // rounded to whole seconds, so 2.5 becomes 3.
        return ClaimFacts(
            source = source,
            cameraConnected = connected,
            cameraName = if (connected) (src.cameraModel ?: connectedName) else null,
            cameraMake = if (connected) src.cameraMake else null,
            cameraEverConnectedThisEvent = memory.everConnected,
            cameraNotReceiving = connected && src.tetherNotReceiving,
            disconnectedAt = memory.disconnectedAt,
            wifiJoined = src.wifiCardJoined,
            wifiCardName = if (src.wifiCardJoined || source == ClaimSource.WIFI) src.wifiCardName else null,
            reachable = src.reachable,
            photosOnPhone = items.size,
            notOnlineCount = waiting,
            onlineCount = sent,
            failedCount = stranded,
            // Every photo not from a camera counts as unknown origin, so none is known to be the phone's.
            phoneOriginNotOnline = 0,
            originUnknownNotOnline = unknownOriginNotOnline,
            anyCameraOriginPhotos = everSent || memory.everConnected || memory.wifiEverJoined || memory.cameraSeen,
            lastPhotoAt = items.maxOfOrNull { it.dateMillis }?.let { it / 1000 },
            clockOffsetSeconds = src.clockOffsetSeconds?.let { Math.round(it).toInt() },
            clockWorthCorrecting = src.clockOffsetSeconds?.let { CameraClock.isWorthCorrecting(it) } == true,
            rawOnly = source == ClaimSource.CABLE && src.rawOnlyNoticeShown,
            testShot = testShot,
            screenKeptOn = src.screenKeptOn,
            finishProvenSafe = RedesignBuild.FINISH_PROVEN_SAFE,
            cameraTransferring = src.cameraTransferring,
            otherOpsWaiting = deferredOps,
            otherEventsQueued = elsewhereUploads,
            now = nowSeconds,
        )
    }
}
