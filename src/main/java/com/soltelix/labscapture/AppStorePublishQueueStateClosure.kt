package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/**
 * Publishes [snap] as the store's current queue state.
 */
internal class AppStorePublishQueueStateClosure(
    private val store: AppStore,
    private val snap: QueueSnapshot,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Replaces the whole snapshot in one assignment; it is never merged with the previous
        // state.
        store.queueState = snap
    }
}
