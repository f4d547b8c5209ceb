/*
 * Maps predicate names to boolean tests over ClaimFacts. The table is built once, on first use.
 * Callers evaluate one name through holds, or a list through allHold, where a leading "!" flips
 * the result. Composite entries such as anyPending and needsCare call holds on other names.
 * Renaming an entry therefore means updating those references, which otherwise fail only when
 * evaluated.
 */
package com.soltelix.labscapture.redesign

object ClaimPredicates {

    /**
     * The composite lambdas read table through holds, which works because they only run after this
     * lazy initialization has finished.
     */
    private val table: Map<String, (ClaimFacts) -> Boolean> by lazy {
        mapOf(
            "sourceNone" to { it.source == ClaimSource.NONE },
            "sourcePhone" to { it.source == ClaimSource.PHONE },
            "sourceCable" to { it.source == ClaimSource.CABLE },
            "sourceWifi" to { it.source == ClaimSource.WIFI },
            "cameraConnected" to { it.cameraConnected },
            "cableConnected" to { it.source == ClaimSource.CABLE && it.cameraConnected },
            "cameraNotReceiving" to { it.cameraNotReceiving },
            "unplugged" to {
                // Unplugged and noCameraYet split the same cable-without-camera case on whether a
                // camera has connected during this event.
                it.source == ClaimSource.CABLE && !it.cameraConnected &&
                    it.cameraEverConnectedThisEvent
            },
            "noCameraYet" to {
                it.source == ClaimSource.CABLE && !it.cameraConnected &&
                    !it.cameraEverConnectedThisEvent
            },
            "wifiJoined" to { it.wifiJoined },
            "makeTested" to {
                // The null check keeps a missing name out of the tested-camera lookup.
                it.source == ClaimSource.CABLE && it.cameraName != null &&
                    it.cameraName in RedesignGenerated.testedCameras
            },
            "clockOff" to { it.clockWorthCorrecting && it.clockOffsetSeconds != null },
            "rawOnly" to { it.rawOnly },
            "offline" to { it.reachable == false },
            "anyFailed" to { it.failedCount > 0 },
            "anyNotOnline" to { it.notOnlineCount > 0 || it.failedCount > 0 },
            "allOnline" to { it.notOnlineCount <= 0 && it.failedCount <= 0 },
            "anyPhotos" to { it.photosOnPhone > 0 },
            "testShotNone" to { it.testShot == TestShotState.NONE },
            "testShotArrived" to { it.testShot == TestShotState.ARRIVED },
            "testShotOnline" to { it.testShot == TestShotState.ONLINE },
            "screenKeptOn" to { it.screenKeptOn },
            "phoneOnlyCopies" to {
                // For example, 0 unknown-origin and 3 phone-origin not-online items gives true,
                // while any unknown-origin item gives false.
                it.source == ClaimSource.PHONE && it.originUnknownNotOnline == 0 &&
                    it.phoneOriginNotOnline > 0
            },
            "keepCard" to {
                it.source == ClaimSource.CABLE || it.source == ClaimSource.WIFI ||
                    it.anyCameraOriginPhotos
            },
            "finishProvenSafe" to { it.finishProvenSafe },
            "hasLastPhoto" to { it.lastPhotoAt != null },
            "hasDisconnectedAt" to { it.disconnectedAt != null },
            "cableOffer" to { it.cameraConnected && it.source != ClaimSource.CABLE },
            "receiving" to { it.cameraTransferring },
            "otherWaiting" to { it.otherOpsWaiting > 0 || it.otherEventsQueued > 0 },
            "anyPending" to {
                // Each referenced name must exist in the table, otherwise holds throws when this
                // entry is evaluated.
                holds("anyNotOnline", it) || holds("receiving", it) ||
                    holds("otherWaiting", it)
            },
            "needsCare" to {
                holds("keepCard", it) || holds("anyPending", it)
            },
        )
    }

    val names: Set<String> get() = table.keys

    fun holds(name: String, f: ClaimFacts): Boolean {
        // An unknown name raises IllegalArgumentException rather than evaluating to false.
        val p = table[name] ?: throw IllegalArgumentException("unknown predicate $name")
        return p(f)
    }

    // A leading "!" negates the named predicate.
    fun allHold(conds: List<String>, f: ClaimFacts): Boolean = conds.all { name ->
        if (name.startsWith("!")) !holds(name.substring(1), f) else holds(name, f)
    }
}
