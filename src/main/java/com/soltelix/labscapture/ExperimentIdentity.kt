package com.soltelix.labscapture

/**
 * The maker the connected body reported in GetDeviceInfo, tied to the
 * connection it was learned on. Held in memory only.
 */
class ExperimentIdentity {
    /** Which connection the answer belongs to; [forget] advances it. */
    @get:Synchronized
    var epoch: Int = 0
        private set

    private var maker: String? = null
    /**
     * -1 never matches the starting epoch of 0, so maker() is null until identified() runs.
     */
    private var makerEpoch: Int = -1

    /** The manufacturer GetDeviceInfo reported on the current connection, or
     *  null if the body has not answered on it yet. */
    @Synchronized
    fun maker(): String? = maker.takeIf { makerEpoch == epoch }

    /** Record what the body said about itself, for the connection in hand. */
    @Synchronized
    fun identified(manufacturer: String) {
        maker = manufacturer
        // The answer is tied to the epoch in hand. A later forget() hides it without needing to
        // clear it.
        makerEpoch = epoch
    }

    /** Drop the answer and any carried connection. Advances the epoch, so an
     *  answer from before is no longer returned. */
    @Synchronized
    fun forget() {
        maker = null
        makerEpoch = -1
        epoch += 1
        // Forgetting also cancels a pending carry, so the next connection starts fresh.
        carryNext = false
    }

    /** Whether the identity is kept across the next connection. */
    private var carryNext: Boolean = false

    /** Keep the identity across exactly one upcoming connection. */
    @Synchronized
    fun carryOnNextConnection() { carryNext = true }

    /**
     * Called when a connection is made. If the identity was carried on, this
     * ends the carry and returns true; otherwise it forgets the identity and
     * returns false.
     */
    @Synchronized
    fun connectionMade(): Boolean {
        if (carryNext) {
            // The carry covers only this one connection. The one after it forgets.
            carryNext = false
            return true
        }
        // A connection with no carry advances the epoch, so the previous body's answer is no
        // longer returned.
        forget()
        return false
    }
}
