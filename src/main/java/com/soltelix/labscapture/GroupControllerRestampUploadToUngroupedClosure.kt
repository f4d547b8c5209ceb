package com.soltelix.labscapture

/** Unassign re-stamp upload stub; always reports failure. */
internal class GroupControllerRestampUploadToUngroupedClosure : suspend (String) -> Boolean {
    /**
     * The photoId argument is unused; no upload is attempted.
     */
    override suspend fun invoke(photoId: String): Boolean = false
}
