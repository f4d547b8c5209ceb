package com.soltelix.labscapture

/** Either the joined network's handle, or why joining failed. */
sealed interface CardJoinResult {
    /**
     * Joining succeeded; the handle keeps the network and its callback.
     */
    class Joined(val handle: CardJoinHandle) : CardJoinResult
    /**
     * Joining failed; status tells the caller why.
     */
    class Failed(val status: CardJoin.Status) : CardJoinResult
}
