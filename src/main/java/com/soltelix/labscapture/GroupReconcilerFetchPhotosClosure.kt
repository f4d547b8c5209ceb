package com.soltelix.labscapture

/** Always unavailable. */
internal class GroupReconcilerFetchPhotosClosure : suspend (String) -> FetchResult<List<NetworkPhoto>>? {
    override suspend fun invoke(groupId: String): FetchResult<List<NetworkPhoto>>? = null
}
