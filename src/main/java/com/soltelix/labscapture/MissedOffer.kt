package com.soltelix.labscapture

/**
 * The deferred offer cards: "snapped while disconnected" ([held]) and "old card"
 * ([oldCardCount]). Pure bookkeeping with no IO, under one monitor, so concurrent reads and the
 * close/drain paths can't interleave.
 */
class MissedOffer(private val eventId: () -> String) {

    /** Size of the old-card batch; 0 means there is no old card. */
    private var oldCardCount = 0

    /** Handles of the old-card batch. */
    private var oldCardList = emptyList<Long>()

    /** Held snaps by handle, with their content fingerprint when known. */
    private val held = linkedMapOf<Long, String?>()

    /** Fingerprints of dismissed snaps; that content is not held again within the same event. */
    private val dismissed = HashSet<String>()

    /** The event the held and dismissed sets belong to. */
    private var heldEvent: String? = null

    /**
     * Guards every field below; syncEvent runs only while it is held, so an event change and its
     * clearing are seen as one step.
     */
    private val lock = Any()

    /** A different event starts with no held and no dismissed snaps. */
    private fun syncEvent() {
        // Read on every call, so a new event clears held and dismissed snaps lazily, on the next
        // access.
        val now = eventId()
        if (now != heldEvent) {
            held.clear()
            dismissed.clear()
            heldEvent = now
        }
    }

    /** Offers the old-card batch; a shown count of zero clears it instead. */
    fun offerOldCard(handles: List<Long>, shownCount: Int) {
        synchronized(lock) {
            if (shownCount > 0) {
                oldCardList = handles
                oldCardCount = handles.size
            } else {
                oldCardList = emptyList()
                oldCardCount = 0
            }
        }
    }

    /** Replaces the old-card handles without touching its count. */
    fun replaceOldCardList(handles: List<Long>) = synchronized(lock) { oldCardList = handles }

    /**
     * Holds the snaps taken since the disconnect (unless their content was dismissed) and offers
     * the older handles that are not held as the old card.
     */
    fun offerSinceDisconnect(
        since: List<Pair<Long, String?>>,
        older: List<Long>,
        olderShown: Int,
    ) = synchronized(lock) {
        syncEvent()
        for ((h, fp) in since) {
            // The first hold of a handle wins, keeping its place and fingerprint. A null
            // fingerprint can never match a dismissed one, so it is held by handle alone.
            if (h !in held && (fp == null || fp !in dismissed)) held[h] = fp
        }
        // A handle that is both held and older is counted once, as held, never also on the old
        // card.
        val olderNew = older.filterNot { it in held.keys }
        if (olderShown > 0 && olderNew.isNotEmpty()) {
            oldCardList = olderNew
            oldCardCount = olderNew.size
        } else {
            oldCardList = emptyList()
            oldCardCount = 0
        }
        Unit
    }

    /** Has this exact content been tapped away within the event? */
    fun isDismissed(fingerprint: String?): Boolean = synchronized(lock) {
        syncEvent()
        fingerprint != null && fingerprint in dismissed
    }

    fun clearOldCard() = synchronized(lock) {
        oldCardList = emptyList()
        oldCardCount = 0
    }

    /**
     * Holds new entries unless they are already held or their fingerprint was dismissed. An entry
     * without a fingerprint is held by handle alone. Returns the new total.
     */
    fun addHeld(entries: List<Pair<Long, String?>>): Int = synchronized(lock) {
        syncEvent()
        for ((h, fp) in entries) {
            if (h !in held && (fp == null || fp !in dismissed)) held[h] = fp
        }
        // The old-card count is added without checking for overlap with held handles, e.g. 3 old
        // plus 2 held gives 5.
        oldCardCount + held.size
    }

    /** A copy of the held handles, in holding order. */
    fun heldHandles(): Set<Long> = synchronized(lock) {
        syncEvent()
        LinkedHashSet(held.keys)
    }

    /** [handles] without the ones currently held. */
    fun withoutHeld(handles: List<Long>): List<Long> = synchronized(lock) {
        syncEvent()
        handles.filterNot { it in held }
    }

    /** 0 = none. */
    fun heldCount(): Int = synchronized(lock) {
        syncEvent()
        held.size
    }

    /** The old-card count alone; does not check the event. */
    fun oldCardTotal(): Int = synchronized(lock) { oldCardCount }

    /** What is actually waiting: the old card plus the held snaps. */
    fun total(): Int = synchronized(lock) {
        syncEvent()
        oldCardCount + held.size
    }

    /**
     * Swipe-to-dismiss: clears the old card if there is one; otherwise drops the held snaps and
     * keeps their FINGERPRINTS so the same content is not held again within the event.
     */
    fun dismiss() = synchronized(lock) {
        syncEvent()
        if (oldCardCount > 0) {
            oldCardList = emptyList()
            oldCardCount = 0
        } else {
            // Snaps without a fingerprint are not remembered, so their content can be held again
            // later.
            for ((_, fp) in held) if (fp != null) dismissed += fp
            held.clear()
        }
    }

    /** Taken handles, and the fingerprints of those that were held. */
    class Taken(val handles: List<Long>, val fingerprints: Map<Long, String?>)

    /** Hands over everything and clears the old card and the held snaps. */
    fun take(): Taken = synchronized(lock) {
        syncEvent()
        /**
         * The old-card list is ignored when the count is 0, since replaceOldCardList can leave
         * handles behind. distinct drops a handle found in both, keeping the old-card order first.
         */
        Taken(
            ((if (oldCardCount > 0) oldCardList else emptyList()) + held.keys).distinct(),
            held.toMap(),
        ).also {
            oldCardList = emptyList()
            oldCardCount = 0
            held.clear()
        }
    }

    /**
     * Takes only the [wanted] handles, from the old card and from the held snaps; everything else
     * stays where it is, fingerprints included.
     */
    fun takeOnly(wanted: Collection<Long>): Taken = synchronized(lock) {
        syncEvent()
        val pick = wanted.toHashSet()
        // As in take, handles on a zero-count old card are not offered.
        val old = if (oldCardCount > 0) oldCardList.filter { it in pick } else emptyList()
        val fromHeld = held.keys.filter { it in pick }
        val taken = (old + fromHeld).distinct()
        val fingerprints = HashMap<Long, String?>()
        for (h in fromHeld) fingerprints[h] = held[h]
        if (old.isNotEmpty()) {
            oldCardList = oldCardList.filterNot { it in pick }
            // The count follows the remaining list, e.g. 5 old with 2 picked leaves 3.
            oldCardCount = oldCardList.size
        }
        for (h in fromHeld) held.remove(h)
        Taken(taken, fingerprints)
    }

    /**
     * Puts handles back on the held list with their fingerprints. Entries already held are not
     * replaced. Returns the new total.
     */
    fun putBack(handles: List<Long>, fingerprints: Map<Long, String?>): Int = synchronized(lock) {
        syncEvent()
        // A handle missing from fingerprints is held with a null fingerprint. The dismissed set is
        // not checked here.
        for (h in handles) if (h !in held) held[h] = fingerprints[h]
        oldCardCount + held.size
    }

    /** Outcome of [reconcileHeld]: snaps kept in place, moved to a new handle, or lost. */
    class Report(val kept: Int, val remapped: Int, val lost: List<Long>)

    /**
     * Checks the held snaps against [listing]. A snap whose handle is gone or whose content changed
     * is looked for by fingerprint among the newest [scanLimit] listed handles; if it is not found
     * it is lost. The fingerprint work runs outside the monitor.
     */
    fun reconcileHeld(listing: List<Long>, fingerprintOf: (Long) -> String?, scanLimit: Int): Report {
        /**
         * Copied so fingerprintOf runs without the lock; held may change before the write-back
         * below.
         */
        val old = synchronized(lock) { syncEvent(); LinkedHashMap(held) }
        if (old.isEmpty()) return Report(0, 0, emptyList())
        val inListing = listing.toHashSet()
        val kept = linkedMapOf<Long, String?>()
        // new handle → the handle it stands in for (kept == the same one).
        val origin = hashMapOf<Long, Long>()
        val lost = ArrayList<Pair<Long, String?>>()
        for ((h, fp) in old) {
            if (h !in inListing) {
                lost += h to fp
                continue
            }
            // Content differs from what was snapped → the snap is no longer at this handle.
            val now = fp?.let { fingerprintOf(h) }
            // A changed snap is only detected when both fingerprints are known; otherwise the
            // handle is kept.
            if (fp != null && now != null && now != fp) lost += h to fp
            else { kept[h] = fp; origin[h] = h }
        }
        var remapped = 0
        val gone = ArrayList<Long>()
        if (lost.isNotEmpty()) {
            // Newest first, and at most scanLimit deep.
            val pool = listing.asReversed().filter { it !in kept }.take(scanLimit)
            // Caches fingerprintOf, so each pool handle is computed at most once across all lost
            // snaps.
            val scanned = HashMap<Long, String?>()
            for ((oldH, fp) in lost) {
                // A lost snap without a fingerprint cannot be matched and is reported gone. The
                // kept check stops two lost snaps from claiming the same new handle.
                val hit = if (fp == null) null
                else pool.firstOrNull { it !in kept && (scanned.getOrPut(it) { fingerprintOf(it) }) == fp }
                if (hit == null) {
                    gone += oldH
                    continue
                }
                kept[hit] = fp
                origin[hit] = oldH
                remapped++
            }
        }
        synchronized(lock) {
            syncEvent()
            // Only migrate snaps whose original handle is still held; snaps held meanwhile
            // (absent from `old`) stay as they are.
            val pending = held.filterKeys { it !in old }
            // Snaps taken or dismissed during the scan are absent here, so their migrated entries
            // are dropped rather than revived.
            val live = held.keys.toHashSet()
            held.clear()
            for ((h, fp) in kept) if ((origin[h] ?: h) in live) held[h] = fp
            // Newly held snaps follow the migrated ones in holding order.
            held += pending
        }
        /**
         * kept includes remapped entries, e.g. 5 kept with 2 remapped reports 3 kept in place. The
         * counts come from the scan, before the live filter.
         */
        return Report(kept.size - remapped, remapped, gone)
    }
}
