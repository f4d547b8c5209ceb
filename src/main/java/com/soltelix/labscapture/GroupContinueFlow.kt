package com.soltelix.labscapture

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Confirmation-time orchestrator for continuing a group: a fresh server read,
 * then the join. The decision itself lives in [GroupContinueModel].
 */
object GroupContinueFlow {

    /** Default time budget for the confirmation-time read. */
    const val FRESH_LIMIT_MILLIS = 5_000L

    // A separate supervisor scope, not the caller's: the [async] is launched in
    // here so [freshFacts] can stop waiting after a timeout WITHOUT cancelling
    // the read itself.
    private val readScope =
        CoroutineScope(
            SupervisorJob() + Dispatchers.IO)

    /**
     * Fresh server facts for [eventId] within [limitMillis]. Null on ANY failure
     * — error or timeout.
     */
    suspend fun freshFacts(
        eventId: String,
        loadFacts: suspend (String) -> GroupServerFacts?,
        limitMillis: Long = FRESH_LIMIT_MILLIS,
    ): GroupServerFacts? {
        // The read runs in the separate scope; we await it with a deadline. On
        // timeout we stop waiting and return null — the read is not cancelled,
        // its result is simply discarded.
        val read = readScope.async { loadFacts(eventId) }
        return try {
            // withTimeoutOrNull yields null on timeout, and a loader that itself returns null
            // gives the same result, so the caller cannot tell these cases apart.
            withTimeoutOrNull(limitMillis) { read.await() }
        } catch (e: CancellationException) {
            // Re-throwing lets a cancellation of the caller propagate normally.
            throw e
        } catch (e: Exception) {
            // A non-cancellation exception thrown by loadFacts resurfaces from await and ends
            // here, so a failed read falls back to joining rather than failing.
            null
        }
    }

    /**
     * joined is true only together with a null problem.
     */
    data class Result(val joined: Boolean, val problem: String?)

    /**
     * Reads fresh facts for the owner's event; if they show the group open
     * elsewhere, returns that problem without joining. Otherwise (no owner,
     * no facts, or nothing in the way) joins.
     */
    suspend fun confirmAndJoin(
        groups: GroupController,
        m: GroupContinueModel.Match,
        loadFacts: suspend (String) -> GroupServerFacts?,
    ): Result {
        val owner = groups.owner()
        // No owner: there is no event to read, join directly.
        if (owner == null) return join(groups, m)
        /**
         * Without fresh facts the openElsewhere check is skipped and the join goes ahead.
         */
        val facts = freshFacts(owner.eventId, loadFacts) ?: return join(groups, m)
        /**
         * queueWork runs only when facts arrived; its groupOpCount is handed to the model as a
         * flag beside the fresh rows.
         */
        val reconciled = groups.queueWork()
        /**
         * A non-null string from the model returns before join, so no group is continued.
         */
        GroupContinueModel
            .openElsewhereAtYes(m, facts.rows, reconciled.groupOpCount > 0)
            ?.let { return Result(joined = false, problem = it) }
        return join(groups, m)
    }

    /** Joins the matched group, either this phone's or another phone's. */
    fun join(groups: GroupController, m: GroupContinueModel.Match): Result {
        val created = when (m.source) {
            GroupContinueModel.Match.Source.THIS_PHONE ->
                groups.continueGroup(m.groupId, m.photoCount)
            GroupContinueModel.Match.Source.OTHER_PHONE ->
                groups.continueOtherPhonesGroup(
                    m.groupId, m.seqNo, m.code, m.photoCount,
                )
        }
        // A null from either continue call means failure; the controller's own problem takes
        // precedence over the generic message.
        return if (created != null) Result(true, null)
        else Result(false, groups.problem ?: GroupContinueModel.COULD_NOT_CONTINUE)
    }
}
