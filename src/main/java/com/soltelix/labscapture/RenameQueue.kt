package com.soltelix.labscapture

/** Pure state transitions for the one-slot display-name queue. */
internal object RenameQueue {

    /** Editing replaces the single pending slot. */
    fun queue(
        state: RenameQueueState,
        name: String,
        key: String,
    ): RenameQueueState =
        state.copy(pending = name, pendingKey = key)

    /** Returns the updated state and whether the pending name may be sent. A pending name
     *  queued under another key is dropped instead. */
    fun beforeSend(
        state: RenameQueueState,
        currentKey: String,
    ): Pair<RenameQueueState, Boolean> {
        if (state.pending == null) return state to false
        // A name queued under a different key is dropped and never sent under the current one.
        if (state.pendingKey != currentKey) return cleared(state) to false
        return state to true
    }

    /** Apply a relabel result to the state it was sent from. If the
     *  key changed while it was in flight, the answer is discarded. */
    fun apply(
        state: RenameQueueState,
        sent: String,
        sentKey: String,
        currentKey: String,
        outcome: RelabelOutcome,
    ): RenameQueueState {
        // If the user edited after this send, the answer is ignored, even a success, and the newer
        // pending name waits for its own send.
        if (state.pending != sent) return state
        // The key changed in flight, so pending is cleared without touching any label.
        if (sentKey != currentKey) return cleared(state)
        val next = cleared(state)
        return when (outcome) {
            is RelabelOutcome.Stored ->
                next.copy(label = outcome.name, deviceLabel = outcome.name, confirmed = outcome.name)
            is RelabelOutcome.Superseded ->
                next.copy(label = outcome.name, deviceLabel = outcome.name, confirmed = outcome.name)
            // A rejected name reverts the label to the last confirmed one. With none confirmed,
            // the label stays as edited.
            RelabelOutcome.NameTaken, RelabelOutcome.Invalid ->
                if (state.confirmed.isNullOrEmpty()) next
                else next.copy(label = state.confirmed)
            // State stays whole, pending included, so beforeSend can offer the same name again.
            RelabelOutcome.Unreachable -> state
        }
    }

    /** The stored confirmed name, or [deviceLabel] when none is stored. */
    fun seedConfirmed(stored: String?, deviceLabel: String): String =
        if (stored.isNullOrEmpty()) deviceLabel else stored

    /** Adopt a server-loaded label only when nothing is pending. */
    fun adopt(serverLabel: String?, state: RenameQueueState): RenameQueueState {
        val label = serverLabel?.trim()
        // A pending edit outranks the server's label, and a blank server label is ignored.
        if (state.pending != null || label.isNullOrEmpty()) return state
        if (label == state.deviceLabel && label == state.confirmed) return state
        return state.copy(label = label, deviceLabel = label, confirmed = label)
    }

    private fun cleared(state: RenameQueueState): RenameQueueState =
        state.copy(pending = null, pendingKey = null)
}
