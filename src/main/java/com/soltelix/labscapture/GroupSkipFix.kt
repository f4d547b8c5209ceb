package com.soltelix.labscapture

import java.util.Locale

/**
 * If the server already has another device's photo in a group, the local
 * copy must follow that group.
 *
 * The decision is a pure function of the local photos, the local id mapping,
 * and the server's list - so it is testable without a database or a screen.
 */
object GroupSkipFix {

    /** A move to put back: this photo must become that group, or nothing. */
    data class PutBack(val localId: String, val serverGroupId: String?)

    /** Two missing groups match; otherwise the ids are compared by the queue's id rule. */
    fun sameGroup(a: String?, b: String?): Boolean =
        a == null && b == null || GroupQueueRules.sameId(a, b)

    /**
     * @param rows the local photos in skip mode
     * @param photoIds localId -> the id the photo has on the server
     * @param server the server's photos for the event
     */
    fun plan(
        rows: List<GroupRollRow>,
        photoIds: Map<String, String>,
        server: List<ReconcileServerPhoto>,
    ): List<PutBack> {
        // Only photos another device uploaded can correct us.
        val theirs = HashMap<String, String?>()
        for (photo in server) {
            // Only an explicit false counts as another device's photo; a null flag is skipped. Ids
            // and groups are lowercased so that case never splits a match.
            if (photo.uploadedByThisDevice == false) theirs[photo.id.lowercase()] = photo.groupId?.lowercase()
        }
        val out = ArrayList<PutBack>()
        for (row in rows) {
            // A photo with no server id is never moved.
            val id = photoIds[row.id]?.let { it.lowercase() }
            val post = when {
                id == null -> null
                // containsKey separates a server photo with no group (null value) from no photo at
                // all.
                !theirs.containsKey(id) -> null
                else -> {
                    val server = theirs[id]
                    // A PutBack with a null serverGroupId means the photo must leave its group.
                    if (sameGroup(row.groupId, server)) null else PutBack(row.id, server)
                }
            }
            if (post != null) out.add(post)
        }
        return out
    }
}
