package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The running state of photo groups: holds the open group and its photo count
 * for the on-screen group pill, files a group reference on every photo shot
 * while one is open, and gates group mode behind the event setting.
 *
 * It stamps as well as counts ([stamp]): the shot time and the group
 * reference of a photo are computed in one place.
 */
class GroupController(
    storeProvider: () -> GroupStore,
    private val scope: CoroutineScope,
    /** The clock. */
    var now: () -> Long = { System.currentTimeMillis() },
    /** Whose groups these are; null when nobody is signed in. */
    var owner: () -> GroupOwner? = { null },
    /** Whether Photo groups is turned on for the current event. */
    var groupMode: () -> Boolean = { false },
    /** The event's group idle timeout in minutes. */
    var idleMinutes: () -> Int = { 3 },
    /** The roll, to see and stamp the photos of a group. */
    var roll: GroupRollAccess? = null,
    /** The zone shot times are read against. */
    var zone: ZoneId = ZoneId.systemDefault(),
    /** Reads the shot time (UTC millis) out of a JPEG's EXIF. */
    var exifAsUtc: (ByteArray) -> Long? = { GroupShotTime.exifAsUtcMillis(it) },
) {
    /** Created on first use, so merely constructing the controller never touches disk. */
    private var storeInstance: GroupStore? = null
    private fun getStore(): GroupStore {
        storeInstance?.let { return it }
        val made = storeFactory()
        storeInstance = made
        return made
    }

    /** The tether clock model — meaningless across a reconnect. */
    private val tetherClock = ShotClockEstimator()

    /** The connection generation the tether clock model belongs to. */
    private var tetherConnection: Int? = null

    /** Card photos the clock check sent to Ungrouped since the notice was last cleared. */
    private var clockRefusedCount = 0

    var openGroup: GroupRecord? by mutableStateOf(null)
        private set
    var photoCount: Int by mutableStateOf(0)
        private set
    var lastShotAtMillis: Long? by mutableStateOf(null)
        private set

    /** A message to show; cleared when an action succeeds. */
    var problem: String? by mutableStateOf(null)

    /**
     * Set by [resume] for the open group found on waking (closed first when
     * its idle time ran out): the user is asked whether it really ended.
     * Cleared by [resolveResume], by [start], and when it belongs to someone
     * else.
     */
    var resumePrompt: GroupRecord? by mutableStateOf(null)
        private set

    /** The "group X closed after idle" notice; fades after 6 s. */
    var idleNotice: String? by mutableStateOf(null)
        private set

    /** How many ungrouped photos a late start could take in; null when none. */
    var lateStartOffer: Int? by mutableStateOf(null)
        private set

    /** The warning that [clearClockNotice] retracts; null when the clock is fine. */
    var clockNotice: String? by mutableStateOf(null)
        private set

    /** A short-lived note about reconciled photos; fades after 8 s. */
    var fixupNotice: String? by mutableStateOf(null)
        private set

    /** Runs when the open group ends, wherever it ended. */
    var onOpenGroupEnded: (() -> Unit)? = null

    /* Subscription callbacks. Each gets the group AFTER the store change.
     * The queue is wired per event by [wireQueue]. */
    var onOpened: (GroupRecord) -> Unit = {}
    var onClosed: (GroupRecord, closedAtMillis: Long, reason: String) -> Unit = { _, _, _ -> }
    var onContinued: (GroupRecord, openedAtMillis: Long) -> Unit = { _, _ -> }
    /** Called with the ids of photos just filed into a group. */
    var onRestamp: (List<String>, GroupRecord) -> Unit = { _, _ -> }

    var onRecipient: suspend (String, String, String, String) -> GroupEnqueueResult =
        { _, _, _, _ ->
            GroupEnqueueResult.Refused(
                tr(
                    "Could not reach the queue for this event.",
                    "No se pudo conectar con la cola de este evento.",
                    "Impossible d\u2019atteindre la file d\u2019attente de cet \u00e9v\u00e9nement.",
                    "N\u00e3o foi poss\u00edvel conectar \u00e0 fila deste evento.",
                    "Es konnte keine Verbindung zur Warteschlange dieses Events hergestellt werden.",
                ),
            )
        }
    var onSplit: suspend (GroupSplitRequest) -> GroupEnqueueResult = {
        GroupEnqueueResult.Refused(
            tr(
                "Could not reach the queue for this event.",
                "No se pudo conectar con la cola de este evento.",
                "Impossible d\u2019atteindre la file d\u2019attente de cet \u00e9v\u00e9nement.",
                "N\u00e3o foi poss\u00edvel conectar \u00e0 fila deste evento.",
                "Es konnte keine Verbindung zur Warteschlange dieses Events hergestellt werden.",
            ),
        )
    }
    var onMove: suspend (GroupMoveRequest) -> GroupEnqueueResult = {
        GroupEnqueueResult.Refused(
            tr(
                "Could not reach the queue for this event.",
                "No se pudo conectar con la cola de este evento.",
                "Impossible d\u2019atteindre la file d\u2019attente de cet \u00e9v\u00e9nement.",
                "N\u00e3o foi poss\u00edvel conectar \u00e0 fila deste evento.",
                "Es konnte keine Verbindung zur Warteschlange dieses Events hergestellt werden.",
            ),
        )
    }
    var restampUpload: suspend (String, GroupAssignment) -> Boolean = { _, _ -> false }
    var restampUploadToUngrouped: suspend (String) -> Boolean = {
        throw IllegalStateException("restampUploadToUngrouped is not wired")
    }
    var groupWork: suspend (GroupOwner) -> GroupQueueWork = { GroupQueueWork() }
    /** Every photo the server knows for the event; null when it cannot be asked. */
    var fetchServerPhotos: suspend (String) -> List<ReconcileServerPhoto>? = { null }
    /** Locally known photo id -> server photo id. */
    var serverPhotoIds: suspend () -> Map<String, String> = { emptyMap() }

    /** Makes the group store on first use. */
    private val storeFactory: () -> GroupStore = storeProvider

    /** Idle closings whose resume prompt is shown, by group id, with the close moment. */
    private val idleClosedForPrompt = HashMap<String, Long>()

    /** Ids the user has already answered a prompt for (whatever the answer). */
    private val resolvedResumeIds = HashSet<String>()

    /** The tail of the serial chain every queue call runs on, so calls reach the queue in order. */
    var queueChain: Job? = null
        private set

    /** The job uploading the latest restamp. */
    var pendingRestamp: Job? = null
        private set

    /** Sleep between tries of a restamp upload. */
    var restampRetryMillis: Long = 1000L

    /** The open group seen by the last [refresh], to notice when it ends. */
    private var lastOpenId: String? = null

    /**
     * Open a new group now — the pill button's tap. An already open group is
     * superseded (closed at this instant) by [GroupStore.supersede].
     *
     * With [addLatePhotos], ungrouped photos shot shortly before the tap are
     * taken in: the group opens at the earliest of them (never before the
     * latest close of any group) and they are stamped into it.
     */
    fun start(addLatePhotos: Boolean, tappedAtMillis: Long? = null): GroupRecord? {
        if (!groupMode()) {
            problem = tr(
                "Group mode is off for this event, so no group was started.",
                "Modo Grupo está desactivado en este evento, así que no se inició ningún grupo.",
                "Le Mode Groupe est désactivé pour cet événement, donc aucun groupe n’a été démarré.",
                "O Modo Grupo está desativado neste evento, então nenhum grupo foi iniciado.",
                "Der Gruppenmodus ist für dieses Event ausgeschaltet, daher wurde keine Gruppe gestartet."
            )
            return null
        }
        val me = owner()
        if (me == null) {
            problem = tr(
                "Nobody is signed in, so no group was started.",
                "No hay sesión iniciada, así que no se inició ningún grupo.",
                "Personne n’est connecté, donc aucun groupe n’a été démarré.",
                "Ninguém está conectado, então nenhum grupo foi iniciado.",
                "Niemand ist angemeldet, daher wurde keine Gruppe gestartet."
            )
            return null
        }
        val tap = tappedAtMillis ?: now()
        val late = if (addLatePhotos) lateCandidates(tap) else emptyList()
        val lateIds = late.map { it.first }
        var closedPrevious: GroupRecord? = null
        val record = try {
            val previous = getStore().openGroup(me)
            if (previous != null) {
                val superseding = getStore().supersede(me, previous.id, tap)
                // The store is read again so that onClosed gets the superseded group as it was
                // after the close.
                closedPrevious = getStore().load(me).find { rec -> rec.id == previous.id }
                superseding
            } else {
                // A late start opens at the earliest late photo, but never
                // before the latest close of any group.
                val claimed = late.minOfOrNull { it.second }
                // The open mark is the earliest late photo, raised to the latest close of any of
                // the owner's groups and capped at the tap. For example, with a tap at 10:05, the
                // earliest late photo at 10:02 and the last close at 10:03, the group opens at
                // 10:03. With no close recorded, Long.MIN_VALUE leaves the photo's time as it is.
                val openMarkMin = if (claimed == null) tap
                else minOf(
                    tap,
                    maxOf(claimed, getStore().load(me).flatMap { g -> g.windows }
                        .mapNotNull { w -> w.closedAtMillis }.maxOrNull()
                        ?: Long.MIN_VALUE)
                )
                // the tap is recorded only when the group opens before it
                getStore().open(me, openMarkMin, tap.takeIf { openMarkMin < tap })
            }
        } catch (e: Exception) {
            problem = tr(
                "Start group did not work: ${e.message}",
                "No funcionó iniciar el grupo: ${e.message}",
                "Démarrer le groupe n’a pas fonctionné : ${e.message}",
                "Não funcionou iniciar o grupo: ${e.message}",
                "Das Starten der Gruppe hat nicht funktioniert: ${e.message}"
            )
            return null
        }
        problem = null
        idleNotice = null
        resolvedResumeIds.add(record.id)
        resumePrompt?.let {
            resolvedResumeIds.add(it.id)
            idleClosedForPrompt.remove(it.id)
            resumePrompt = null
        }
        // The close of the superseded group is queued before the new group's open, and chain keeps
        // that order all the way to the queue.
        closedPrevious?.let { onClosed(it, tap, "superseded") }
        onOpened(record)
        // The move call for the late photos is chained after the open call queued just above.
        if (lateIds.isNotEmpty()) restamp(lateIds, record)
        refresh()
        return record
    }

    /** File [ids] into [record] on the roll, report them, and upload the new stamps. */
    private fun restamp(ids: List<String>, record: GroupRecord) {
        if (ids.isEmpty()) return
        val assignment = Companion.assignment(record) ?: return
        for (id in ids) roll?.stampGroup(id, assignment)
        onRestamp(ids, record)
        // The function is captured now, so the retry loop keeps using this upload even if
        // wireQueue or a caller replaces restampUpload later.
        val restampQueued = restampUpload
        // Only the newest job is held here. A job started by an earlier restamp is not cancelled
        // and keeps running.
        pendingRestamp = scope.launch {
            for (id in ids) {
                // Each id is retried until the upload reports success, sleeping restampRetryMillis
                // between tries, and ids are handled one after another. The loop only ends when
                // every id succeeds or the scope is cancelled.
                while (!restampQueued(id, assignment)) delay(restampRetryMillis)
            }
        }
    }

    /**
     * End the current group, so the next group starts at the next shot. A null
     * [closedAtMillis] is now.
     */
    fun end(
        reason: String = "ended",
        closedAtMillis: Long? = null,
    ): GroupRecord? {
        val me = owner() ?: return null
        val open = getStore().openGroup(me) ?: return null
        return close(me, open, closedAtMillis ?: now(), reason)
    }

    private fun close(me: GroupOwner, open: GroupRecord, atMillis: Long, reason: String): GroupRecord? {
        return try {
            val ended = getStore().close(me, open.id, atMillis, reason)
            problem = null
            // the close moment as the store recorded it
            val stamp = ended.windows.lastOrNull()?.closedAtMillis ?: atMillis
            onClosed(ended, stamp, reason)
            refresh()
            ended
        } catch (e: Exception) {
            problem = tr(
                "The group could not be ended: ${e.message}",
                "No se pudo terminar el grupo: ${e.message}",
                "Impossible de terminer le groupe : ${e.message}",
                "Não foi possível encerrar o grupo: ${e.message}",
                "Die Gruppe konnte nicht beendet werden: ${e.message}"
            )
            refresh()
            null
        }
    }

    /** Keep shooting inside group [id] after it was closed. */
    fun continueGroup(id: String): GroupRecord? = continueGroupInternal(id, null, null)

    /** Like [continueGroup], with `baselineTotal` member photos (at least the local count) as the baseline. */
    fun continueGroup(id: String, baselineTotal: Int?): GroupRecord? {
        val localTotal = rows(id).size
        // The pair is (baseline, local count), with the baseline never below the local count. For
        // example, 12 with 8 local gives (12, 8), 5 with 8 local gives (8, 8), and null with 8
        // local gives (8, 8).
        return continueGroupInternal(id, null, (baselineTotal ?: localTotal).coerceAtLeast(localTotal) to localTotal)
    }

    /**
     * Continue another phone's group: adopt it into the local store
     * ([GroupStore.adoptOtherPhonesGroup]), then continue it with the
     * server's [total] as the baseline. Refused while a different group is
     * open here.
     */
    fun continueOtherPhonesGroup(id: String, seqNo: Int, code: String?, total: Int): GroupRecord? {
        if (!groupMode()) {
            problem = tr(
                "Group mode is off for this event.",
                "Modo Grupo está desactivado en este evento.",
                "Le Mode Groupe est désactivé pour cet événement.",
                "O Modo Grupo está desativado neste evento.",
                "Der Gruppenmodus ist für dieses Event ausgeschaltet."
            )
            return null
        }
        val me = owner() ?: run {
            problem = tr(
                "Nobody is signed in.",
                "No hay sesión iniciada.",
                "Personne n’est connecté.",
                "Ninguém está conectado.",
                "Niemand ist angemeldet."
            )
            return null
        }
        val localOpen = getStore().openGroup(me)
        // Ids are compared in lower case, and the continue at the end also uses the lower-case id.
        if (localOpen != null && localOpen.id != id.lowercase()) {
            problem = tr(
                "End the open group before continuing another.",
                "Termine el grupo abierto antes de continuar otro.",
                "Terminez le groupe ouvert avant d’en reprendre un autre.",
                "Encerre o grupo aberto antes de continuar outro.",
                "Beenden Sie die offene Gruppe, bevor Sie eine andere fortsetzen."
            )
            return null
        }
        try {
            getStore().adoptOtherPhonesGroup(me, id, seqNo, code, now())
        } catch (e: Exception) {
            problem = tr(
                "That group could not be continued: ${e.message}",
                "No se pudo continuar ese grupo: ${e.message}",
                "Impossible de reprendre ce groupe : ${e.message}",
                "Não foi possível continuar esse grupo: ${e.message}",
                "Diese Gruppe konnte nicht fortgesetzt werden: ${e.message}"
            )
            return null
        }
        return continueGroup(id.lowercase(), total)
    }

    fun records(): List<GroupRecord> {
        val me = owner() ?: return emptyList()
        return getStore().load(me)
    }

    /**
     * Re-stamp local photos that the server filed differently, as planned by
     * [GroupSkipFix]. Returns how many photos changed.
     */
    suspend fun putBackPhotosOfOtherPhones(): Int {
        val me = owner() ?: return 0
        if (roll == null) return 0
        val server = fetchServerPhotos(me.eventId) ?: return 0
        val rows = roll?.groupRows(me.eventId) ?: return 0
        var changed = 0
        // A plan entry with no server group makes the photo ungrouped.
        for (back in GroupSkipFix.plan(rows, serverPhotoIds(), server)) {
            val serverGroupId = back.serverGroupId
            if (serverGroupId != null) {
                val rec = record(serverGroupId) ?: continue
                val assignment = Companion.assignment(rec) ?: continue
                roll?.stampGroup(back.localId, assignment)
            } else {
                roll?.stampGroup(back.localId, null)
            }
            changed++
        }
        if (changed > 0) refresh()
        return changed
    }

    /**
     * Give the photos in [ids] that the server does not know yet their group
     * from before a move. Returns how many photos changed.
     */
    suspend fun putBackNeverUploaded(from: List<GroupFrom>, ids: List<String>): Int {
        val r = roll ?: return 0
        val known = serverPhotoIds()
        var changed = 0
        for (f in from) {
            // Only moved photos that are listed in ids are put back. A photo the server already
            // knows by a non-empty id stays where it is.
            if (f.photoId in ids) {
                // A photo with a server id has already reached the server and stays in the group
                // the move gave it.
                if (!known[f.photoId].isNullOrEmpty()) continue
                r.stampGroup(f.photoId, previousAssignment(f))
                changed++
            }
        }
        if (changed > 0) refresh()
        return changed
    }

    fun noteFixing(count: Int) {
        if (count <= 0) return
        fixupNotice = GroupReconcileWords.fixing(count)
        fixupNoticeSetAt = now()
    }

    fun noteFixupFailed(count: Int) {
        if (count <= 0) return
        fixupNotice = GroupReconcileWords.couldNotFix(count)
        fixupNoticeSetAt = now()
    }

    fun noteFixup(count: Int) {
        if (count <= 0) return
        fixupNotice = GroupReconcileWords.fixed(count)
        fixupNoticeSetAt = now()
    }

    /**
     * [continueGroup] after a resume prompt. [declareIdleAt] — the idle close
     * moment the prompt carried — becomes the new window's start, skipping
     * the idle gap, but only when it is still the group's last close and no
     * other group has a window reaching past it. The ungrouped photos shot in
     * the gap are then filed into the group.
     */
    private fun continueGroupInternal(id: String, declareIdleAt: Long?, baseline: Pair<Int, Int>?): GroupRecord? {
        if (!groupMode()) {
            problem = tr(
                "Group mode is off for this event.",
                "Modo Grupo está desactivado en este evento.",
                "Le Mode Groupe est désactivé pour cet événement.",
                "O Modo Grupo está desativado neste evento.",
                "Der Gruppenmodus ist für dieses Event ausgeschaltet."
            )
            return null
        }
        val me = owner() ?: run {
            problem = tr(
                "Nobody is signed in.",
                "No hay sesión iniciada.",
                "Personne n’est connecté.",
                "Ninguém está conectado.",
                "Niemand ist angemeldet."
            )
            return null
        }
        val currentOpen = getStore().openGroup(me)
        if (currentOpen != null && currentOpen.id != id) {
            problem = tr(
                "End the open group before continuing another.",
                "Termine el grupo abierto antes de continuar otro.",
                "Terminez le groupe ouvert avant d’en reprendre un autre.",
                "Encerre o grupo aberto antes de continuar outro.",
                "Beenden Sie die offene Gruppe, bevor Sie eine andere fortsetzen."
            )
            return null
        }
        val current = now()
        var openAt = current
        var contiguous = false
        if (declareIdleAt != null && declareIdleAt < current) {
            val all = getStore().load(me)
            val lastClose = all.find { g -> g.id == id }?.windows?.lastOrNull()?.closedAtMillis
            // The gap counts as taken when another group has a window that opens at or after the
            // declared moment, or ends after it. A window still open counts as ending at
            // Long.MAX_VALUE, so another group that is still open always takes the gap.
            val gapTaken = all.any { g ->
                g.id != id && g.windows.any { w ->
                    w.openedAtMillis >= declareIdleAt || (w.closedAtMillis ?: Long.MAX_VALUE) > declareIdleAt
                }
            }
            // The declared moment is reused only when it equals the group's last recorded close
            // exactly. If anything closed the group again after the prompt was raised, the
            // continue opens at now instead.
            if (lastClose == declareIdleAt && !gapTaken) {
                openAt = declareIdleAt
                contiguous = true
            }
        }
        return try {
            // The current moment goes in as the tap only for a contiguous continue, the case where
            // the window opens before now.
            val rec = getStore().continueGroup(
                me, id, openAt, if (contiguous) current else null, baseline?.first, baseline?.second
            )
            problem = null
            idleNotice = null
            resolvedResumeIds.add(rec.id)
            onContinued(rec, openAt)
            if (contiguous) {
                val rowsNow = roll?.groupRows(me.eventId)
                if (rowsNow != null) {
                    // The window now reaches back to the idle close, so every ungrouped photo shot
                    // at or after it is filed in. That includes photos shot after the prompt was
                    // answered.
                    val hole = rowsNow
                        .filter { it.groupId == null && (it.shotAtMillis?.let { shot -> shot >= openAt } == true) }
                        .map { it.id }
                    restamp(hole, rec)
                }
            }
            refresh()
            rec
        } catch (e: Exception) {
            problem = tr(
                "That group could not be continued: ${e.message}",
                "No se pudo continuar ese grupo: ${e.message}",
                "Impossible de reprendre ce groupe : ${e.message}",
                "Não foi possível continuar esse grupo: ${e.message}",
                "Diese Gruppe konnte nicht fortgesetzt werden: ${e.message}"
            )
            null
        }
    }

    /**
     * The periodic tick: expire the idle and fixup notices, close a group
     * that has gone [idleMinutes] without a photo, and with no open group
     * refresh the late-start offer. Safe to call directly.
     *
     * Idle uses [GroupMembership.idleCloseAt]: the close lands the timeout
     * after the last shot even if the ticker was not running for a while.
     */
    fun tick() {
        val current = now()
        val shownAt = idleNoticeSetAt
        // Notices are cleared on the first tick past their lifetime, so one can stay up as long as
        // a tick interval beyond it.
        if (shownAt != null && current - shownAt >= IDLE_NOTICE_MILLIS) {
            idleNotice = null
            idleNoticeSetAt = null
        }
        val fixupShownAt = fixupNoticeSetAt
        if (fixupShownAt != null && current - fixupShownAt >= FIXUP_NOTICE_MILLIS) {
            fixupNotice = null
            fixupNoticeSetAt = null
        }
        // Group mode turned off for this event: the open group stays open in
        // the store, but new photos are filed without a group.
        if (!groupMode()) {
            if (openGroup != null) {
                // Clearing openGroup here makes the message appear only once. Later ticks with the
                // mode still off find no open group and return quietly.
                openGroup = null
                photoCount = 0
                lastShotAtMillis = null
                problem = tr(
                    "Group mode was turned off for this event, so new photos are filed without a group. The open group stays open.",
                    "Modo Grupo se desactivó en este evento, así que las fotos nuevas se archivan sin grupo. El grupo abierto sigue abierto.",
                    "Le Mode Groupe a été désactivé pour cet événement, donc les nouvelles photos sont classées sans groupe. Le groupe ouvert reste ouvert.",
                    "O Modo Grupo foi desativado neste evento, então as novas fotos são arquivadas sem grupo. O grupo aberto continua aberto.",
                    "Der Gruppenmodus wurde für dieses Event ausgeschaltet, daher werden neue Fotos ohne Gruppe abgelegt. Die offene Gruppe bleibt offen."
                )
            }
            return
        }
        val open = openGroup
        if (open != null) {
            val me = owner()
            // refresh drops the group shown for another owner and a prompt the current owner does
            // not own.
            if (me == null || !me.owns(open)) return refresh() // signed out or another owner
            // A timeout below one minute is treated as one minute.
            val timeout = maxOf(1, idleMinutes())
            if (current >= GroupMembership.idleCloseAt(idleBase(open), timeout)) {
                // The close is recorded at the idle deadline, not at this tick. This holds even
                // when the tick runs long after the deadline.
                closeIdle(me, open, timeout, current)
                return
            }
        }
        // With no open group, the offer is recounted on every tick, so photos age out of it as
        // time passes.
        if (openGroup == null) refreshLateOffer()
    }

    /** Close [group] at its idle deadline and show the idle notice. */
    private fun closeIdle(me: GroupOwner, group: GroupRecord, timeout: Int, noticeAt: Long) {
        val closeAt = GroupMembership.idleCloseAt(idleBase(group), timeout)
        val ended = close(me, group, closeAt, "idle") ?: return
        // The tag is the group's code, or its number when it has no code.
        val tag = ended.code ?: ended.seqNo.toString()
        idleNotice = tr(
            "Group $tag closed after $timeout minutes without photos",
            "El grupo $tag se cerró después de $timeout minutos sin fotos",
            "Le groupe $tag s’est fermé après $timeout minutes sans photos",
            "O grupo $tag foi encerrado após $timeout minutos sem fotos",
            "Gruppe $tag wurde nach $timeout Minuten ohne Fotos geschlossen"
        )
        idleNoticeSetAt = noticeAt
        // While the prompt is showing this group, its close moment is kept. A later "keep" can
        // then open the new window right at that moment and cover the idle gap.
        if (resumePrompt?.id == ended.id) {
            ended.windows.lastOrNull()?.closedAtMillis?.let { idleClosedForPrompt[ended.id] = it }
        }
    }

    /**
     * Close the open group right away when a photo shot at or after its idle
     * deadline arrives, without waiting for the next tick.
     */
    private fun closeIdleGroupIfShotAfterIt(shotAtMillis: Long?, me: GroupOwner) {
        shotAtMillis ?: return
        val open = getStore().openGroup(me) ?: return
        if (!me.owns(open)) return
        val timeout = maxOf(1, idleMinutes())
        val closeAt = GroupMembership.idleCloseAt(idleBase(open), timeout)
        // Both conditions must hold. A shot time at or past the deadline is not enough while the
        // phone clock has not reached it, so a camera clock running fast cannot close the group
        // early.
        if (shotAtMillis >= closeAt && now() >= closeAt) closeIdle(me, open, timeout, now())
    }

    private var idleNoticeSetAt: Long? = null
    private var fixupNoticeSetAt: Long? = null

    /** The last moment the group showed life: its newest photo, or its open. */
    private fun idleBase(group: GroupRecord): Long =
        maxOf(group.lastShotAtMillis ?: Long.MIN_VALUE, group.openWindow?.openedAtMillis ?: Long.MIN_VALUE)

    /**
     * On coming back: drop a prompt of another owner, re-send unconfirmed
     * group calls, and ask about an open group not yet answered for —
     * closing it first at its deadline when its idle time ran out meanwhile.
     */
    fun resume() {
        dropForeignPrompt()
        forgetRefusedOpensWhenTheOwnerChanged()
        reenqueueUnconfirmed()
        val me = owner()
        if (!groupMode() || me == null) return refresh()
        val open = getStore().openGroup(me)
        // A group the user already answered for, or started or continued on this phone, is never
        // asked about again.
        if (open != null && open.id !in resolvedResumeIds) {
            val timeout = maxOf(1, idleMinutes())
            val closeAt = GroupMembership.idleCloseAt(idleBase(open), timeout)
            // The group is closed at its deadline, not at the wake moment. If the close fails, the
            // prompt falls back to the still open group.
            val closedAtWake = if (now() >= closeAt) close(me, open, closeAt, "idle") else null
            if (closedAtWake != null) {
                resumePrompt = closedAtWake
                closedAtWake.windows.lastOrNull()?.closedAtMillis?.let { idleClosedForPrompt[closedAtWake.id] = it }
            }
            else resumePrompt = open
        }
        refresh()
    }

    /** The owner seen by the last [resume]. */
    private var lastResumeOwner: GroupOwner? = null

    /** A refused open belongs to the owner that saw it; a new owner starts clear. */
    private fun forgetRefusedOpensWhenTheOwnerChanged() {
        val current = owner()
        val previous = lastResumeOwner
        lastResumeOwner = current
        // The first resume only records the owner. Refused opens are cleared only on a real change
        // between two signed-in owners, and a store failure here is ignored.
        if (current != null && previous != null && previous != current) {
            runCatching { getStore().clearOpenRefused(current) }
        }
    }

    /**
     * Re-send the group calls the store has no confirmation for: opens not
     * confirmed, continues not sent, and closes not sent. Groups whose open
     * was refused are skipped.
     */
    fun reenqueueUnconfirmed() {
        val me = owner() ?: return
        for (group in getStore().load(me)) {
            // A group whose open was refused is never re-sent, not its continue and not its close
            // either.
            if (group.openRefusedAtMillis != null) continue
            if (!group.openConfirmed) onOpened(group)
            val window = group.windows.lastOrNull() ?: continue
            // A continue is re-sent only for a group that has more than one window and no sent
            // close, and only when the last sent continue was not for this window's open moment.
            if (group.windows.size > 1 && !group.closeSent &&
                group.continueSentFor != GroupTime.iso(window.openedAtMillis)
            ) onContinued(group, window.openedAtMillis)
            val closedAt = window.closedAtMillis
            if (!group.isOpen && !group.closeSent && closedAt != null) {
                onClosed(group, closedAt, window.reason ?: "ended")
            }
        }
    }

    /** Drop a resume prompt that does not belong to the signed-in owner. */
    private fun dropForeignPrompt() {
        val prompt = resumePrompt ?: return
        val me = owner()
        if (me == null || !me.owns(prompt)) {
            idleClosedForPrompt.remove(prompt.id)
            resumePrompt = null
        }
    }

    /**
     * The prompt's answer. Ending a still open group closes it one second
     * after its last photo; keeping a closed group continues it.
     */
    fun resolveResume(keep: Boolean) {
        val prompt = resumePrompt ?: return
        resumePrompt = null
        resolvedResumeIds.add(prompt.id)
        val declaredIdleAt = idleClosedForPrompt.remove(prompt.id)
        val me = owner() ?: return refresh()
        val group = getStore().openGroup(me)
        // There are four cases. The group is still open and ended: close it. Still open and kept:
        // nothing to do. Already closed and kept: continue it across the idle gap. Already closed
        // and ended: nothing to do.
        if (group != null && group.id == prompt.id) {
            if (!keep) {
                // The end moment is the last shot plus 1000 ms, or now when the group has no shot
                // yet.
                val endAt = group.lastShotAtMillis?.let { last -> last + 1000 } ?: now()
                close(me, group, endAt, "ended")
                return
            }
        } else if (keep) {
            continueGroupInternal(prompt.id, declaredIdleAt, null)
            return
        }
        refresh()
    }

    /**
     * The assignment the next photo gets: [GroupMembership.assign] over the
     * owner's groups.
     *
     * @param shotAtMillis the shot moment (null = unknown)
     * @param arrivedAtMillis the arrival moment on the phone clock
     * @param origin where the photo came from
     * @param offsetMeasured whether the camera clock offset was measured
     */
    fun assignment(
        shotAtMillis: Long?,
        arrivedAtMillis: Long,
        origin: PhotoOrigin,
        offsetMeasured: Boolean,
    ): GroupAssignment? {
        if (!groupMode()) return null
        val me = owner() ?: return null
        // The idle close must come before the load below. Otherwise a photo shot after the
        // deadline would still be filed into the stale open group.
        closeIdleGroupIfShotAfterIt(shotAtMillis, me)
        val all = getStore().load(me)
        // While the store is blocked, no photo gets a group, even one whose group is open.
        if (getStore().isBlocked) {
            problem = tr(
                "Groups could not be read on this phone, so new photos are filed without a group until that is fixed.",
                "No se pudieron leer los grupos en este teléfono, así que las fotos nuevas se archivan sin grupo hasta que se arregle.",
                "Impossible de lire les groupes sur ce téléphone, donc les nouvelles photos sont classées sans groupe jusqu’à ce que ce soit corrigé.",
                "Não foi possível ler os grupos neste celular, então as novas fotos são arquivadas sem grupo até que isso seja corrigido.",
                "Die Gruppen auf diesem Telefon konnten nicht gelesen werden, daher werden neue Fotos ohne Gruppe abgelegt, bis das behoben ist."
            )
            return null
        }
        // Damaged groups were set aside: say so while no group is open.
        if (getStore().corruptReport != null && all.none { it.isOpen }) {
            problem = tr(
                "The groups on this phone were damaged and set aside, so new photos are filed without a group. Start a group to carry on.",
                "Los grupos de este teléfono se dañaron y se apartaron, así que las fotos nuevas se archivan sin grupo. Inicie un grupo para continuar.",
                "Les groupes de ce téléphone ont été endommagés et mis de côté, donc les nouvelles photos sont classées sans groupe. Démarrez un groupe pour continuer.",
                "Os grupos deste celular foram danificados e separados, então as novas fotos são arquivadas sem grupo. Inicie um grupo para continuar.",
                "Die Gruppen auf diesem Telefon wurden beschädigt und beiseitegelegt, daher werden neue Fotos ohne Gruppe abgelegt. Starten Sie eine Gruppe, um fortzufahren."
            )
        }
        val id = GroupMembership.assign(shotAtMillis, arrivedAtMillis, origin, offsetMeasured, all) ?: return null
        val group = all.find { it.id == id } ?: return null
        return Companion.assignment(group)
    }

    /**
     * Work out one photo's shot time and group and build its [CaptureStamp].
     * Tethered and Wi-Fi card photos, and photos without a tap time, read
     * their EXIF time; tethered photos share one clock model per connection.
     */
    fun stamp(
        jpeg: ByteArray,
        origin: PhotoOrigin,
        tapAtMillis: Long?,
        storedCorrectionSeconds: Double?,
        arrivedAtMillis: Long? = null,
        connection: Int? = null,
    ): CaptureStamp {
        val arrived = arrivedAtMillis ?: now()
        val serverOffset = GroupShotTime.offsetSeconds(storedCorrectionSeconds, arrived)
        // Library picks never read EXIF. Tethered and Wi-Fi card photos always do. Any other photo
        // reads it only when it has no tap time.
        val needsStamp = when (origin) {
            PhotoOrigin.LIBRARY_PICK -> false
            PhotoOrigin.TETHERED, PhotoOrigin.WIFI_CARD -> true
            else -> tapAtMillis == null
        }
        val exif = if (needsStamp) runCatching { exifAsUtc(jpeg) }.getOrNull() else null
        val decision = when (origin) {
            PhotoOrigin.TETHERED -> {
                // One model per connection generation.
                if (connection != tetherConnection) {
                    tetherClock.reset()
                    tetherConnection = connection
                }
                GroupShotTime.groupShot(origin, tapAtMillis, exif, storedCorrectionSeconds, arrived, tetherClock, zone)
            }
            else -> GroupShotTime.groupShot(origin, tapAtMillis, exif, null, arrived, ShotClockEstimator(), zone)
        }
        if (decision.refusedForCardClock) {
            // The count keeps growing over every refusal until clearClockNotice resets it.
            clockRefusedCount += 1
            clockNotice = clockNoticeText(clockRefusedCount)
        }
        // A forced Ungrouped photo never reaches assignment, so it also never triggers the idle
        // close.
        val group = if (decision.forceUngrouped) null
        else assignment(decision.shotAtMillis, arrived, origin, decision.offsetMeasured)
        val result = CaptureStamp(decision.shotAtMillis, serverOffset, group)
        // A failure while recording the shot on its group does not lose the stamp, which is
        // returned regardless.
        runCatching { noteShot(result) }
        return result
    }

    /** Clear the clock notice and its count. */
    fun clearClockNotice() {
        clockNotice = null
        clockRefusedCount = 0
    }

    /** Start the shot clocks from zero, e.g. after the camera or connection changed. */
    fun resetShotClocks() {
        tetherClock.reset()
        tetherConnection = null
        clearClockNotice()
    }

    /** Record a stamped photo's shot time on its group. */
    fun noteShot(stamp: CaptureStamp) {
        val assignment = stamp.group ?: return
        val moment = stamp.shotAtMillis ?: return
        val me = owner() ?: return
        noteShot(assignment.groupId, moment, me)
    }

    /** Record a shot at [atMillis] on the open group. */
    fun noteShot(atMillis: Long) {
        val me = owner() ?: return
        noteShot(getStore().openGroup(me)?.id ?: return, atMillis, me)
    }

    private fun noteShot(groupId: String, shotAtMillis: Long, me: GroupOwner) {
        val current = openGroup
        // A shot no newer than the open group's last shot changes nothing on disk, so only the
        // in-memory state is refreshed. Shots into any other group are always written.
        if (current != null && current.id == groupId &&
            (current.lastShotAtMillis ?: Long.MIN_VALUE) >= shotAtMillis
        ) return refresh(reloadFromDisk = false)
        try {
            getStore().noteShot(me, groupId, shotAtMillis)
        } catch (e: Exception) {
            problem = tr(
                "A photo was filed in its group, but the group record could not be updated: ${e.message}",
                "Una foto se archivó en su grupo, pero no se pudo actualizar el registro del grupo: ${e.message}",
                "Une photo a été classée dans son groupe, mais le dossier du groupe n’a pas pu être mis à jour : ${e.message}",
                "Uma foto foi arquivada no grupo dela, mas não foi possível atualizar o registro do grupo: ${e.message}",
                "Ein Foto wurde in seiner Gruppe abgelegt, aber der Gruppeneintrag konnte nicht aktualisiert werden: ${e.message}"
            )
        }
        refresh()
    }

    /** The roll rows filed into group [groupId]. */
    fun rows(groupId: String): List<GroupRollRow> {
        val me = owner() ?: return emptyList()
        val all = roll?.groupRows(me.eventId) ?: emptyList()
        return all.filter { GroupQueueRules.sameId(it.groupId, groupId) }
    }

    fun record(id: String): GroupRecord? {
        val me = owner() ?: return null
        return getStore().load(me).find { it.id == id }
    }

    suspend fun queueWork(): GroupQueueWork {
        val me = owner() ?: return GroupQueueWork()
        return groupWork(me)
    }

    /**
     * Split [photoIds] off the closed group [source] into a new group
     * [newId], spanning their shot times, and stamp them into it.
     */
    fun recordSplit(source: GroupRecord, photoIds: List<String>, newId: String, newToken: String): GroupRecord? {
        val me = owner() ?: run {
            problem = tr(
                "Nobody is signed in, so the group was not split.",
                "No hay sesión iniciada, así que no se dividió el grupo.",
                "Personne n’est connecté, donc le groupe n’a pas été divisé.",
                "Ninguém está conectado, então o grupo não foi dividido.",
                "Niemand ist angemeldet, daher wurde die Gruppe nicht geteilt."
            )
            return null
        }
        // The stored record is preferred over the caller's copy, so a group that has been reopened
        // since is caught.
        val live = getStore().load(me).find { it.id == source.id } ?: source
        if (live.isOpen) {
            problem = GroupSplitGuard.endFirstLine(GroupNames.groupName(live.code, live.seqNo))
            return null
        }
        val wanted = photoIds.toSet()
        val chosen = (roll?.groupRows(me.eventId) ?: emptyList()).filter { it.id in wanted }
        // Every requested photo must be on the roll and in the source group. Repeated ids collapse
        // into one before the count check.
        if (chosen.size == wanted.size && chosen.all { GroupQueueRules.sameId(it.groupId, source.id) }) {
            // Photos without a shot time do not count toward the span. If none of them has one,
            // the split is refused.
            val shots = chosen.mapNotNull { it.shotAtMillis }
            val first = shots.minOrNull()
            val last = shots.maxOrNull()
            if (first != null && last != null) {
                val made = try {
                    // The new group spans from the first shot to one second after the last.
                    getStore().splitOff(me, source.id, newId, newToken, first, last + 1000)
                } catch (e: Exception) {
                    problem = tr(
                        "The group could not be split: ${e.message}",
                        "No se pudo dividir el grupo: ${e.message}",
                        "Impossible de diviser le groupe : ${e.message}",
                        "Não foi possível dividir o grupo: ${e.message}",
                        "Die Gruppe konnte nicht geteilt werden: ${e.message}"
                    )
                    return null
                }
                problem = null
                Companion.assignment(made)?.let { assignment ->
                    for (id in photoIds) roll?.stampGroup(id, assignment)
                }
                refresh()
                return made
            }
            problem = tr(
                "Those photos have no shot time, so the group could not be split there.",
                "Esas fotos no tienen hora de toma, así que no se pudo dividir el grupo ahí.",
                "Ces photos n’ont pas d’heure de prise de vue, donc le groupe n’a pas pu être divisé à cet endroit.",
                "Essas fotos não têm horário de captura, então não foi possível dividir o grupo aí.",
                "Diese Fotos haben keine Aufnahmezeit, daher konnte die Gruppe dort nicht geteilt werden."
            )
            return null
        }
        problem = GroupWords.SPLIT_NOT_IN_GROUP
        return null
    }

    /** Send the open call, and the close call when closed, for a group made by a split. */
    fun queueSplitGroupCalls(made: GroupRecord) {
        onOpened(made)
        val window = made.windows.lastOrNull()
        val closedAt = window?.closedAtMillis
        if (window != null && closedAt != null) {
            onClosed(made, closedAt, window.reason ?: "split")
        }
    }

    /** Stamp [photoIds] back into [source]. */
    fun undoSplit(source: GroupRecord, photoIds: List<String>) {
        Companion.assignment(source)?.let { assignment ->
            for (id in photoIds) roll?.stampGroup(id, assignment)
        }
        refresh()
    }

    /** Route the group calls into [queue], in order. */
    fun wireQueue(queue: GroupQueueing, eventId: () -> String) {
        onOpened = { group ->
            // A record without a window has no open moment to send.
            group.windows.minOfOrNull { it.openedAtMillis }?.let { openedAt ->
                val openedIso = GroupTime.iso(openedAt)
                // The open moment sent is the first window's open, the same one that photo
                // references carry.
                chain { say(queue.enqueueGroupOpen(group.eventId, group.id, group.token, group.seqNo, openedIso, null)) }
            }
        }
        onClosed = { group, closedAt, reason ->
            val closedIso = GroupTime.iso(closedAt)
            chain { say(queue.enqueueGroupClose(group.eventId, group.id, closedIso, reason)) }
        }
        onContinued = { group, openedAt ->
            val iso = GroupTime.iso(openedAt)
            chain { say(queue.enqueueGroupContinue(group.eventId, group.id, iso)) }
        }
        onRecipient = { event, groupId, destination, requestId ->
            queue.enqueueGroupRecipient(event, groupId, destination, requestId)
        }
        onSplit = GroupControllerWireQueueSplitClosure(queue)
        onMove = GroupControllerWireQueueBulkMoveClosure(queue)
        onRestamp = { ids, group ->
            if (ids.isNotEmpty()) {
                // The event id is read when the move is queued, not taken from the group.
                chain { say(queue.enqueueGroupMove(eventId(), ids, emptyList(), group.id, null)) }
            }
        }
    }

    /** Run [work] after everything queued before it, and return its result. */
    suspend fun <T> enqueueInOrder(work: suspend (GroupController) -> T): T {
        val previous = queueChain
        // The task waits for the previous tail before it runs, so calls reach work in the order
        // they were made.
        val task = scope.async {
            previous?.join()
            work(this@GroupController)
        }
        // The new tail joins the task without its result, so a failing task does not fail the next
        // caller. The exception reaches only this caller, through await.
        queueChain = scope.launch { task.join() }
        return task.await()
    }

    suspend fun typeNumber(groupId: String, destination: String, requestId: String): GroupEnqueueResult {
        if (owner() == null) {
            return GroupEnqueueResult.Refused(
                tr(
                    "Nobody is signed in, so the number was not added.",
                    "No hay sesión iniciada, así que no se agregó el número.",
                    "Personne n’est connecté, donc le numéro n’a pas été ajouté.",
                    "Ninguém está conectado, então o número não foi adicionado.",
                    "Niemand ist angemeldet, daher wurde die Nummer nicht hinzugefügt."
                )
            )
        }
        val eventId = record(groupId)?.eventId
        if (eventId != null) {
            return enqueueInOrder {
                // A refusal is also reported as the problem, from inside the queue.
                it.onRecipient(eventId, groupId, destination, requestId).also { result -> it.say(result) }
            }
        }
        return GroupEnqueueResult.Refused(
            tr(
                "That group is not on this phone, so the number was not added.",
                "Ese grupo no está en este teléfono, así que no se agregó el número.",
                "Ce groupe n’est pas sur ce téléphone, donc le numéro n’a pas été ajouté.",
                "Esse grupo não está neste celular, então o número não foi adicionado.",
                "Diese Gruppe befindet sich nicht auf diesem Telefon, daher wurde die Nummer nicht hinzugefügt."
            )
        )
    }

    suspend fun queueSplit(request: GroupSplitRequest): GroupEnqueueResult =
        enqueueInOrder { it.onSplit(request).also { result -> it.say(result) } }

    suspend fun queueMove(request: GroupMoveRequest): GroupEnqueueResult =
        enqueueInOrder { it.onMove(request).also { result -> it.say(result) } }

    suspend fun onQueueEvent(event: GroupQueueEvent) {
        when (event) {
            is GroupQueueEvent.OpenConfirmed,
            is GroupQueueEvent.CloseSent -> refresh()
            is GroupQueueEvent.MovedSkippingOthers -> {
                refresh()
                // The refresh runs before the re-stamp. The re-stamp reads the server and
                // refreshes again if anything changed.
                putBackPhotosOfOtherPhones()
            }
            is GroupQueueEvent.MoveRefused -> {
                // The move was refused: stamp the photos back where they were.
                for (f in event.from) roll?.stampGroup(f.photoId, previousAssignment(f))
                refresh()
            }
        }
    }

    /** The group a photo was in before a move, from the move itself or the local record. */
    internal fun previousAssignment(f: GroupFrom): GroupAssignment? {
        val groupId = f.groupId ?: return null
        val token = f.token
        val seq = f.seq
        val openedAt = f.openedAt
        // The move's own reference is used only when token, number and open moment are all
        // present. Otherwise the reference comes from the local record, and is null when that
        // group is not known here.
        if (token != null && seq != null && openedAt != null) {
            return GroupAssignment(groupId, token, seq, openedAt)
        }
        return record(groupId)?.let { Companion.assignment(it) }
    }

    /** Run [work] after everything queued before it. */
    private fun chain(work: suspend (GroupController) -> Unit) {
        val previous = queueChain
        // This is like enqueueInOrder, but nobody waits for the result.
        queueChain = scope.launch {
            previous?.join()
            work(this@GroupController)
        }
    }

    private fun say(result: GroupEnqueueResult) {
        if (result is GroupEnqueueResult.Refused) problem = result.words
    }

    /**
     * Re-read the open group (when [reloadFromDisk]), its photo count and the
     * late-start offer; runs [onOpenGroupEnded] when the open group went away.
     */
    fun refresh(reloadFromDisk: Boolean = true) {
        dropForeignPrompt()
        val me = owner()
        if (reloadFromDisk) {
            // With group mode off, no open group is shown even when the store still holds one.
            openGroup = if (me != null && groupMode()) getStore().openGroup(me) else null
        }
        val group = openGroup
        val wasOpen = lastOpenId
        lastOpenId = group?.id
        // This fires only on a change from an open group to none. Switching straight from one
        // group to another does not fire it, and a failure in the callback is ignored.
        if (wasOpen != null && group == null) {
            runCatching { onOpenGroupEnded?.invoke() }
        }
        // The count includes every roll row filed into the group, whatever its shot time.
        photoCount = if (group != null && me != null) {
            (roll?.groupRows(me.eventId) ?: emptyList()).count { it.groupId == group.id }
        } else 0
        lastShotAtMillis = openGroup?.lastShotAtMillis
        if (openGroup == null) refreshLateOffer() else lateStartOffer = null
    }

    /**
     * Late-start candidates: ungrouped photos in the roll whose shot time
     * [GroupMembership.lateStartCandidates] accepts for a start at [tMillis].
     * Returns (photoId, shotAtMillis) pairs, earliest first.
     */
    private fun lateCandidates(tMillis: Long): List<Pair<String, Long>> {
        val me = owner() ?: return emptyList()
        val rows = roll?.groupRows(me.eventId) ?: return emptyList()
        val ungrouped = rows.mapNotNull { row ->
            val shot = row.shotAtMillis
            // Each shot is offered to lateStartCandidates on its own, so the filter works one
            // photo at a time.
            if (row.groupId == null && shot != null &&
                GroupMembership.lateStartCandidates(listOf(shot), tMillis).isNotEmpty()
            ) row.id to shot else null
        }
        // The list is sorted earliest first, and start takes the earliest of them.
        return ungrouped.sortedBy { it.second }
    }

    /** The offer banner's count; null when group mode is off, nobody is signed in, or nothing qualifies. */
    private fun refreshLateOffer() {
        // The offer is null instead of zero, so no banner shows when nothing qualifies.
        lateStartOffer = if (!groupMode() || owner() == null) {
            null
        } else {
            // The count is taken at now, while start takes photos in at the tap moment, so the two
            // counts can differ.
            lateCandidates(now()).size.takeIf { it > 0 }
        }
    }

    companion object {
        const val FIXUP_NOTICE_MILLIS = 8_000L
        const val IDLE_NOTICE_MILLIS = 6_000L

        /**
         * The group reference stamped on a photo; null when the record has no
         * window, an id that is not a UUID, a malformed token, or a number
         * outside 1..9999.
         */
        fun assignment(g: GroupRecord): GroupAssignment? {
            // The reference uses the first window's open moment, so a photo's reference stays the
            // same across continues.
            val open = g.windows.minOfOrNull { it.openedAtMillis } ?: return null
            val uuidOk = runCatching { UUID.fromString(g.id) }.isSuccess
            // The id must parse as a UUID, the token must be well formed, and the number must lie
            // in 1..9999. Otherwise no reference is stamped at all.
            if (uuidOk && GroupToken.isWellFormed(g.token) && g.seqNo in 1..9999) {
                return GroupAssignment(g.id, g.token, g.seqNo, GroupTime.iso(open))
            }
            return null
        }

        fun clockNoticeText(count: Int): String {
            val single = tr(
                "1 photo from the card went to Ungrouped because it was more than 10 minutes old when it arrived, or the camera's clock is more than 10 minutes off. If it is the clock, set the camera clock to match this phone.",
                "1 foto de la tarjeta pasó a Sin grupo porque tenía más de 10 minutos cuando llegó, o el reloj de la cámara se desvía más de 10 minutos. Si es el reloj, ajuste el reloj de la cámara para que coincida con este teléfono.",
                "1 photo de la carte est passée à Sans groupe, parce qu’elle datait de plus de 10 minutes à son arrivée, ou parce que l’horloge de l’appareil photo est décalée de plus de 10 minutes. Si c’est l’horloge, réglez-la pour qu’elle corresponde à ce téléphone.",
                "1 foto do cartão foi para Sem grupo porque tinha mais de 10 minutos quando chegou, ou o relógio da câmera está desajustado em mais de 10 minutos. Se for o relógio, acerte o relógio da câmera para coincidir com este celular.",
                "1 Foto von der Karte wurde Ohne Gruppe zugeordnet, weil es bei der Ankunft älter als 10 Minuten war oder die Uhr der Kamera um mehr als 10 Minuten abweicht. Wenn es an der Uhr liegt, stellen Sie die Kamerauhr auf die Zeit dieses Telefons.",
            )
            val many = tr(
                "$count photos from the card went to Ungrouped because they were more than 10 minutes old when they arrived, or the camera's clock is more than 10 minutes off. If it is the clock, set the camera clock to match this phone.",
                "$count fotos de la tarjeta pasaron a Sin grupo porque tenían más de 10 minutos cuando llegaron, o el reloj de la cámara se desvía más de 10 minutos. Si es el reloj, ajuste el reloj de la cámara para que coincida con este teléfono.",
                "$count photos de la carte sont passées à Sans groupe, parce qu’elles dataient de plus de 10 minutes à leur arrivée, ou parce que l’horloge de l’appareil photo est décalée de plus de 10 minutes. Si c’est l’horloge, réglez-la pour qu’elle corresponde à ce téléphone.",
                "$count fotos do cartão foram para Sem grupo porque tinham mais de 10 minutos quando chegaram, ou o relógio da câmera está desajustado em mais de 10 minutos. Se for o relógio, acerte o relógio da câmera para coincidir com este celular.",
                "$count Fotos von der Karte wurden Ohne Gruppe zugeordnet, weil sie bei der Ankunft älter als 10 Minuten waren oder die Uhr der Kamera um mehr als 10 Minuten abweicht. Wenn es an der Uhr liegt, stellen Sie die Kamerauhr auf die Zeit dieses Telefons.",
            )
            return plural(count, single, many)
        }
    }
}
