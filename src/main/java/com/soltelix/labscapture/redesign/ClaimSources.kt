/*
 * Declares read-only properties describing the current event, capture source, roll items, queue,
 * reachability, camera, clock offset, tether and wifi card state.
 */
package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.CaptureSource
import com.soltelix.labscapture.QueueSnapshot
import com.soltelix.labscapture.RollItem

interface ClaimSources {
    val eventId: String?
    val source: CaptureSource
    val rollItems: List<RollItem>
    val queue: QueueSnapshot
    val reachable: Boolean?
    val cameraMake: String?
    val cameraModel: String?
    val clockOffsetSeconds: Double?
    val rawOnlyNoticeShown: Boolean
    val tetherConnectedName: String?
    val tetherNotReceiving: Boolean
    val wifiCardName: String?
    val wifiCardJoined: Boolean
    val screenKeptOn: Boolean
    /**
     * Defaults to false, so implementers may leave it out.
     */
    val cameraTransferring: Boolean get() = false
}
