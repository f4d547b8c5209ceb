package com.soltelix.labscapture

/**
 * What the camera has told us while under remote control: the handshake, the property table
 * reads, and whether it has stopped responding.
 */
data class SonyRemoteStatus(
    /** Whether we have taken the camera into remote control this run. False is just as much an answer. */
    val handshakeRan: Boolean = false,

    /** Whether a device property table has ever come back. False means we do not know - not that the camera has none. */
    val tableSeen: Boolean = false,

    /** Whether the last table was complete. */
    val tableComplete: Boolean = false,

    val shotsWaiting: Int? = null,

    /**
     * The camera's save destination (0xD222), as read from the property table.
     * Null is "we do not know".
     */
    val saveDestination: Int? = null,

    /** Whether 0xD222 appeared in the property table. */
    val saveDestinationOffered: Boolean? = null,

    /** Whether a shot has been kept. */
    val shotKept: Boolean = false,

    /**
     * The property codes from the camera's extended device info, in the order it listed them.
     * Null is "we never asked", which is not the same answer as an empty list.
     */
    val extPropertyCodes: List<Int>? = null,

    /**
     * The last read ATTEMPT, whole or not. Null is "a read has not been tried".
     */
    val lastAttempt: ReadFact? = null,

    /**
     * The last read that came back whole. Reads that are not whole never set this. Null is
     * "no whole read has been taken yet".
     */
    val lastWhole: ReadFact? = null,

    /**
     * Set means the camera has stopped responding; the string carries the reason, in words.
     * Null means the camera IS being read.
     */
    val wedged: String? = null,
) {
    /** Whether the extended device info lists the save destination; null if it was never read. */
    val extListsSaveDestination: Boolean?
        get() = extPropertyCodes?.contains(0xD222)

    fun withHandshakeRan(): SonyRemoteStatus = copy(handshakeRan = true)

    fun withShotKept(): SonyRemoteStatus = copy(shotKept = true)

    /**
     * This replaces any earlier reason; no method in this class sets it back to null.
     */
    fun withWedged(reason: String): SonyRemoteStatus = copy(wedged = reason)

    /**
     * Fold in what the camera itself said it can do, keeping the code order as the camera
     * offered it.
     */
    fun withExtInfo(info: SonyPcRemote.ExtDeviceInfo): SonyRemoteStatus =
        copy(extPropertyCodes = info.propertyCodes.toList())

    /**
     * A read of the device properties was ATTEMPTED and returned nothing at all. Not a table to
     * look at, but a fact about whether the camera answered.
     */
    fun withReadFailed(atMillis: Long): SonyRemoteStatus =
        copy(
            lastAttempt = ReadFact(
                atMillis = atMillis,
                whole = false,
                saveDestinationListed = false,
                saveDestination = null,
                problem = "no table came back from the camera",
            ),
        )

    /** Fold in one just-read property table. Tables that are not whole only ever add to what we know. */
    fun withTable(table: SonyPcRemote.PropertyTable, atMillis: Long): SonyRemoteStatus {
        val eventNumber = table.find(0xD215)
        val saveDestination = table.find(0xD222)
        // A value outside 0..0xFFFF becomes null, so the code can be listed while its value stays
        // unknown; 0x10000 gives null.
        val saveDestinationValue = saveDestination?.number?.takeIf { it in 0L..0xFFFFL }?.toInt()

        // This is recorded for every table, whole or not; only whole ones also become lastWhole.
        val attempt = ReadFact(
            atMillis = atMillis,
            whole = table.whole,
            saveDestinationListed = saveDestination != null,
            saveDestination = saveDestinationValue,
            problem = if (table.whole) null else table.cutShort(),
        )

        // A whole table is the full picture, so a code missing from it clears what was known. A
        // table that is not whole only adds, so missing codes keep their earlier values.
        return copy(
            tableSeen = true,
            tableComplete = table.complete,
            shotsWaiting = eventNumber?.number
                ?.let { SonyPcRemote.waitingCount(it) }
                ?: if (table.whole) null else shotsWaiting,
            saveDestination = if (saveDestination != null) {
                // This can be null even though the code was listed, when the value was out of
                // range.
                saveDestinationValue
            } else if (table.whole) {
                // The table was whole and the code is absent, so the camera does not report it.
                null
            } else {
                this.saveDestination
            },
            saveDestinationOffered = if (saveDestination != null) {
                true
            } else if (table.whole) {
                false
            } else {
                this.saveDestinationOffered
            },
            lastAttempt = attempt,
            lastWhole = if (table.whole) attempt else lastWhole,
        )
    }

    /**
     * This is only called for tables that are not whole. Complete but not whole means trailing
     * bytes: 120 total and 100 used gives 20 bytes.
     */
    private fun SonyPcRemote.PropertyTable.cutShort(): String =
        if (complete) {
            "it left ${totalBytes - bytesUsed} bytes it did not understand"
        } else {
            "it stopped after ${properties.size} of $declaredCount properties"
        }
}
