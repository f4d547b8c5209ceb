package com.soltelix.labscapture

/**
 * Tracks the current network and whether it is validated, for the sync gate.
 */
class NetworkStatus {
    // Null until the first callback or poll says otherwise — do not lie about connectivity
    // before we know.
    @Volatile var reachable: Boolean? = null; private set
    private var networkId: String? = null
    private var validated = false

    /**
     * Returns true exactly on the reconnect edge: validated after not being validated, or
     * validated on a different network.
     */
    fun onCapabilities(id: String, validated: Boolean): Boolean {
        // For example, validated on A and then validated on B returns true, while a second
        // validated report on A returns false.
        val reconnected = validated && (!this.validated || networkId != id)
        // Connected but unvalidated counts as unreachable.
        reachable = validated
        networkId = id
        this.validated = validated
        return reconnected
    }

    /**
     * Per-network: only the CURRENT network vanishing marks us offline; losing any other network
     * changes nothing. Always returns false.
     */
    fun onLost(id: String): Boolean {
        // A late loss report for a previous network leaves the current one's state untouched.
        if (id == networkId) markNone()
        return false
    }

    /** Nothing usable is up: no id to key on, but a real "offline". */
    fun markNone() {
        reachable = false
        networkId = null
        validated = false
    }
}
