package com.soltelix.labscapture

/** Default work provider that returns an empty queue work. */
internal class GroupControllerGroupWorkClosure : suspend (GroupOwner) -> GroupQueueWork {
    override suspend fun invoke(owner: GroupOwner): GroupQueueWork {
        // A new empty GroupQueueWork is made per call; the owner is ignored.
        return GroupQueueWork()
    }
}
