package com.soltelix.labscapture

/** Default fetch that returns no photos. */
internal class GroupControllerFetchServerPhotosClosure : suspend (String) -> ServerPhotosResult.Photos? {
    /**
     * A null result, whatever the query, means no photos were fetched.
     */
    override suspend fun invoke(query: String): ServerPhotosResult.Photos? = null
}
