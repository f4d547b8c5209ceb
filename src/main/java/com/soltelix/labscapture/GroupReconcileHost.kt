package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fires reconcile passes at the right moments. Each pass first hands the
 * confirmed photo ids to the reconciler, then runs it if grouping is still on.
 *
 * The scope, the grouping flag, the fact source and the wait are all injected,
 * so the schedule can be driven without a screen or a server.
 */
class GroupReconcileHost(
    private val scope: CoroutineScope,
    private val reconciler: GroupReconciler,
    /** Same gate as the rest of the grouping flow. */
    private val groupModeOn: () -> Boolean,
    /** Our confirmed server photo ids per event. */
    private val confirmedPhotoIds: suspend () -> Map<String, String> = { emptyMap() },
) {
    private var firstPass: Job? = null
    private var afterEnd: Job? = null

    /** Wait before the pass after an event is opened, and after a group ends. */
    var firstPassDelayMillis: Long = 15_000
    var afterEndDelayMillis: Long = 30_000

    /** How a scheduled pass waits out its delay; replaceable so it need not actually wait. */
    var sleep: suspend (Long) -> Unit = GroupReconcileHostSleepClosure()

    /** Opening an event: a pending first pass is replaced by a new delayed one. */
    fun onEventOpened() {
        // Cancelling comes before the flag check, so a pending first pass is dropped even when
        // grouping is now off.
        firstPass?.cancel()
        if (!groupModeOn()) return
        firstPass = scope.launch {
            // Ids are handed over before the wait, so the pass runs on ids taken at launch, not
            // after the delay.
            reconciler.observe(confirmedPhotoIds())
            sleep(firstPassDelayMillis)
            runIfOn()
        }
    }

    /** Coming to the foreground runs a pass right away. */
    fun onForeground() {
        if (!groupModeOn()) return
        // This job is not kept, so onEventLeft cannot cancel a foreground pass that is already
        // running.
        scope.launch {
            reconciler.observe(confirmedPhotoIds())
            runIfOn()
        }
    }

    /** One delayed second pass after a group ends, replacing any pending one. */
    fun onGroupEnded() {
        // Here the flag is checked first, so with grouping off a pending after-end pass is kept;
        // runIfOn still skips it.
        if (!groupModeOn()) return
        afterEnd?.cancel()
        afterEnd = scope.launch {
            reconciler.observe(confirmedPhotoIds())
            sleep(afterEndDelayMillis)
            runIfOn()
        }
    }

    /** Leaving an event cancels its pending passes. */
    fun onEventLeft() {
        // Nulling the jobs makes a later cancel a no-op until a new pass is scheduled.
        firstPass?.cancel(); firstPass = null
        afterEnd?.cancel(); afterEnd = null
    }

    private suspend fun runIfOn() {
        // Grouping may have been switched off while we slept.
        if (groupModeOn()) reconciler.run()
    }

    companion object {
        /** Wire a reconciler to the group controller and the given fact sources.
         * The snapshot is null while there is no event or no owner. */
        fun bind(
            reconciler: GroupReconciler,
            groups: GroupController,
            eventId: () -> String?,
            fetchPhotos: suspend (String) -> List<ReconcileServerPhoto>,
            fetchGroups: suspend (String) -> GroupListResponse?,
            /** The group notes, handed to the refused-move check. */
            groupNotes: suspend () -> List<GroupNote>,
        ) {
            reconciler.fetchPhotos = fetchPhotos
            // A null group list gives null facts rather than an empty one.
            reconciler.fetchGroups = { id ->
                fetchGroups(id)?.let { GroupServerFacts(it.qrBase, it.codePrefix, it.groups) }
            }
            reconciler.snapshot = snapshot@{
                // No event or no owner means no snapshot, so the reconciler gets nothing to act
                // on.
                val id = eventId() ?: return@snapshot null
                val owner = groups.owner() ?: return@snapshot null
                val queue = groups.queueWork()
                ReconcileSnapshot(
                    eventId = id,
                    rows = groups.roll?.groupRows(id).orEmpty(),
                    records = groups.records(),
                    photoIds = groups.serverPhotoIds(),
                    uploadsPending = queue.uploadsPending > 0,
                    busyLocalIds = queue.namedLocalPhotoIds,
                    // Grouping counts only while it is on and the owner belongs to this event.
                    groupModeOn = groups.groupMode() && owner.eventId == id,
                )
            }
            reconciler.enqueue = GroupReconcileHostQueueMoveClosure(groups)
            reconciler.noteFixing = { groups.noteFixing(it) }
            reconciler.noteFixed = { groups.noteFixup(it) }
            reconciler.noteFixFailed = { groups.noteFixupFailed(it) }
            reconciler.refusedMoveSince = GroupReconcileHostRefusedMoveSinceClosure(groups, groupNotes)
        }
    }
}
