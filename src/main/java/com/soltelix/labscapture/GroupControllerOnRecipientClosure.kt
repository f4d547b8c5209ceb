package com.soltelix.labscapture

/** Default recipient handler that refuses every request as malformed. */
internal class GroupControllerOnRecipientClosure :
    suspend (String, String, String, String) -> GroupEnqueueResult.Refused {
    /**
     * All four strings are ignored; every recipient request is refused as malformed.
     */
    override suspend fun invoke(
        first: String,
        second: String,
        third: String,
        fourth: String,
    ): GroupEnqueueResult.Refused =
        GroupEnqueueResult.Refused(GroupWords.MALFORMED)
}
