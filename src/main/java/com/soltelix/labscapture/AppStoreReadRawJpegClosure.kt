package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

/**
 * The raw bytes of [item], read from the roll.
 */
internal class AppStoreReadRawJpegClosure(
    private val store: AppStore,
    private val item: RollItem,
) : suspend (CoroutineScope) -> ByteArray? {
    /**
     * Returns whatever the roll gives for the item's id, null included.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray? = store.roll.rawData(item.id)
}
