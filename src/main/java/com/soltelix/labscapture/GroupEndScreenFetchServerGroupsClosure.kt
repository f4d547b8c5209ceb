package com.soltelix.labscapture

/** Loads the server's groups, if there is a client, and applies them (or null) to the state. */
internal class GroupEndScreenFetchServerGroupsClosure(
    private val state: GroupEndState,
    private val store: AppStore,
    private val eventId: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        state.applyFacts(store.client?.let { client -> GroupNet.orNull { client.listGroups(eventId) } })
    }
}
