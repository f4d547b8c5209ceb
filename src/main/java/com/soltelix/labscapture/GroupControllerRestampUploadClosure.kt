package com.soltelix.labscapture

/** Re-stamp upload stub; always reports failure. */
internal class GroupControllerRestampUploadClosure : suspend (String, GroupAssignment) -> Boolean {
    /**
     * Both arguments are ignored; no upload is attempted.
     */
    override suspend fun invoke(photoId: String, assignment: GroupAssignment): Boolean = false
}
