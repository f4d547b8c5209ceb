package com.soltelix.labscapture

/** Server photo ids stub; always empty. */
internal class GroupControllerServerPhotoIdsClosure : suspend () -> Map<String, String> {
    /**
     * Any key lookup on the result yields null, and iteration visits nothing.
     */
    override suspend fun invoke(): Map<String, String> = emptyMap()
}
