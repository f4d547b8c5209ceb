/*
 * Declares suspending calls that queue group work (open, continue, recipient, split, close and
 * move), each keyed by an eventId and answered with a GroupEnqueueResult.
 */
package com.soltelix.labscapture

interface GroupQueueing {
    /**
     * Of these calls, only open carries a token, a seqNo and a nullable folderId.
     */
    suspend fun enqueueGroupOpen(eventId: String, groupId: String, token: String, seqNo: Int, openedAt: String, folderId: String?): GroupEnqueueResult
    suspend fun enqueueGroupContinue(eventId: String, groupId: String, openedAt: String): GroupEnqueueResult
    suspend fun enqueueGroupRecipient(eventId: String, groupId: String, destination: String, requestId: String): GroupEnqueueResult
    /**
     * Photos going to newGroupId are named by two lists, local op ids and server photo ids.
     */
    suspend fun enqueueGroupSplit(eventId: String, sourceGroupId: String, newGroupId: String, newToken: String, newSeqNo: Int, localOpIds: List<String>, serverPhotoIds: List<String>): GroupEnqueueResult
    suspend fun enqueueGroupClose(eventId: String, groupId: String, closedAt: String, reason: String): GroupEnqueueResult
    /** Queues a move of the given photos into [targetGroupId]; [from] names their source groups. */
    suspend fun enqueueGroupMove(eventId: String, localOpIds: List<String>, serverPhotoIds: List<String>, targetGroupId: String?, from: List<GroupFrom>?): GroupEnqueueResult
}
