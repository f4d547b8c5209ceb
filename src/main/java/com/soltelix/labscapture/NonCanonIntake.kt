package com.soltelix.labscapture

/**
 * Decides for each camera handle whether its JPEG is imported now, offered as held,
 * or skipped. Failed info reads and failed downloads are retried with backoff and
 * offered as held after [GIVE_UP_MILLIS] instead of being dropped.
 */
class NonCanonIntake(
    private val channel: NonCanonNewShots,
    private val seen: MutableSet<Long>,
) {
    /** Set once the card walk failed; the next baseline then scans the newest listed handles. */
    var listingFailedBefore = false
        private set
    fun noteListingFailed() { listingFailedBefore = true }

    interface Effects {
        /** Downloads and imports a shot; false when it failed and should be retried. */
        fun download(handle: Long, info: Ptp.ObjectInfo): Boolean
        fun describe(handle: Long): Ptp.ObjectInfo?
        /** Offers handles as held instead of importing them, with the reason shown. */
        fun offerHeld(handles: List<Long>, reason: String)
        /** Whether this shot is already present locally. */
        fun alreadyHave(info: Ptp.ObjectInfo): Boolean = false
        /** Progress through a batch of more than one download. */
        fun importProgress(done: Int, total: Int) {}
        /** Notice of a recent shot, classified by format. */
        fun liveShot(format: ShotFormat) {}
        /** A RAW file was refused by this intake. */
        fun rawRefused(name: String)
        fun log(line: String)
    }

    /** A failed info read or download, with backoff and the time of the first failure. */
    private class Wait(val firstAt: Long, var nextAt: Long, var tries: Int, val info: Ptp.ObjectInfo?)

    private val infoWait = HashMap<Long, Wait>()        // metadata not read yet
    private val downloadWait = HashMap<Long, Wait>()    // read, but the download is failing

    /** Handles announced before the baseline was established. */
    private val early = LinkedHashSet<Long>()
    /** Handles still to be judged: early announcements and handles the baseline could not read. */
    private val pending = LinkedHashSet<Long>()

    /** Handles the baseline could not read; they are offered as held rather than imported. */
    private val mustOffer = HashSet<Long>()

    /**
     * Handles due for another try: info backoff elapsed, download backoff elapsed,
     * or pending without any wait, minus those already seen.
     */
    fun retryable(now: Long): List<Long> {
        /**
         * A handle can be both pending and waiting, so the sum may hold duplicates; distinct()
         * removes them.
         */
        val due = infoWait.filterValues { now >= it.nextAt }.keys +
            downloadWait.filterValues { now >= it.nextAt }.keys +
            pending.filter { it !in infoWait && it !in downloadWait }
        return due.filter { it !in seen }.distinct()
    }

    fun noteEarlyAnnouncements(handles: List<Long>) {
        early.addAll(handles)
    }

    fun earlyAmong(listing: List<Long>): List<Long> = listing.filter { it in early }

    /**
     * Establishes the baseline: early announcements stay pending, the rest of the
     * listing is marked seen. After a failed or partial walk the newest listed
     * handles are described first and recent JPEGs among them are offered as held;
     * unreadable ones stay pending instead of being marked seen.
     */
    fun establishBaseline(listing: List<Long>, fx: Effects, partial: Boolean = false) {
        // Early handles are copied before clearing; they are excluded from the listing below and
        // stay pending.
        val early = this.early.toList()
        this.early.clear()
        pending.addAll(early)

        if (partial) {
            fx.log("the card walk was partial: handles it did not list are not treated as old, they are judged when they appear")
        }
        val fallback = listing.filter { it !in early }
        val toTake = ArrayList<Long>()
        val unreadable = HashSet<Long>()
        if (listingFailedBefore || partial) {
            // Two hours before the connection began. With connectionStartMillis 10_000_000 the
            // cutoff is 2_800_000.
            val historyCutoff = channel.connectionStartMillis - 2 * 60 * 60 * 1000L
            // Only the last RECENT_SCAN_LIMIT entries of the listing are described; earlier ones
            // are marked seen unread.
            for (h in fallback.takeLast(RECENT_SCAN_LIMIT)) {
                val info = fx.describe(h)
                if (info == null) { unreadable.add(h); continue }
                // 0x3001 is an association (folder), 0x3801 EXIF/JPEG
                val isJpegFmt = info.format != 0x3001
                    && (info.format == 0x3801 || Ptp.isJpegFilename(info.name))
                if (!isJpegFmt || fx.alreadyHave(info)) continue
                val shot = info.capturedMillis
                // A shot without a capture time is kept as recent.
                if (shot != null && shot < historyCutoff) continue
                toTake.add(h)
            }
            if (toTake.isNotEmpty()) fx.offerHeld(toTake, "taken while the card listing was failing or partial")
        }

        // Offered handles are marked seen too, so they are not judged again; unreadable ones stay
        // out of seen so retryable() returns them.
        for (h in fallback.filter { it !in unreadable }) seen.add(h)
        pending.addAll(unreadable)
        // mustOffer makes these offered as held even if the channel later judges them live.
        mustOffer.addAll(unreadable)
    }

    /** A shot without a capture time counts as recent. */
    private fun isRecent(info: Ptp.ObjectInfo): Boolean {
        val shot = info.capturedMillis ?: return true
        return shot >= channel.connectionStartMillis - 2 * 60 * 60 * 1000L
    }

    /**
     * Processes the given handles together with the due retries: fresh JPEGs judged
     * live are downloaded, backlog ones and ones that keep failing are offered as held.
     */
    fun process(now: Long, handles: List<Long>, fx: Effects) {
        // The set merges a handle that is both newly announced and due for retry.
        val candidates = (handles.filter { it !in seen } + retryable(now)).toSet()
        if (candidates.isEmpty()) return

        // Drops pending handles that were resolved since the last pass.
        pending.removeAll { it in seen }

        val fresh = ArrayList<Pair<Long, Ptp.ObjectInfo>>()
        val retries = ArrayList<Pair<Long, Ptp.ObjectInfo>>()
        val toOffer = ArrayList<Long>()

        for (h in candidates) {
            val retry = downloadWait[h]
            if (retry != null) {
                // Download retries reuse the stored info and are not described again; a download
                // wait not yet due is skipped.
                if (now >= retry.nextAt) retries.add(h to retry.info!!)
                continue
            }
            val held = infoWait[h]
            if (held != null && now < held.nextAt) continue   // backoff time is not up yet: not even asked
            val info = fx.describe(h)
            if (info == null) {
                // The first failure starts the clock: tries becomes 1, so the next ask is 2.5 s
                // later.
                val stayed = held ?: Wait(now, now, 0, null).also { infoWait[h] = it }
                stayed.tries++
                stayed.nextAt = now + backoff(stayed.tries)
                // after the maximum wait the handle is offered instead of dropped
                if (now - stayed.firstAt >= GIVE_UP_MILLIS) {
                    infoWait.remove(h)
                    toOffer.add(h)
                    fx.log("handle $h unreadable for ${(now - stayed.firstAt) / 1000}s, offering it instead of dropping it")
                }
                continue
            }
            infoWait.remove(h)

            if (info.format == 0x3001) { seen.add(h); pending.remove(h); continue }  // association (folder)
            if (info.format != 0x3801 && !Ptp.isJpegFilename(info.name)) {
                if (Ptp.isRawFilename(info.name)) fx.rawRefused(info.name)
                // heartbeat only for recent shots, not for old files from the card
                if (isRecent(info)) fx.liveShot(RawOnlyWatch.classify(info.name, info.format))
                seen.add(h); pending.remove(h); continue
            }
            if (fx.alreadyHave(info)) { seen.add(h); pending.remove(h); continue }
            fresh.add(h to info)
        }

        // fresh JPEGs: the channel judges each as live or backlog
        val importNow = ArrayList<Pair<Long, Ptp.ObjectInfo>>()
        if (fresh.isNotEmpty()) {
            val verdicts = channel.judge(now, fresh.map { it.second.capturedMillis })
            fresh.forEachIndexed { i, pair ->
                if (verdicts[i] != NonCanonNewShots.Verdict.Backlog && pair.first !in mustOffer) {
                    importNow.add(pair)
                    fx.liveShot(ShotFormat.JPEG)
                } else {
                    toOffer.add(pair.first)
                }
            }
        }

        if (toOffer.isNotEmpty()) {
            fx.offerHeld(toOffer.toList(), "late, old or unreadable")
            // Offered handles count as seen, so they are never offered twice.
            seen.addAll(toOffer)
            pending.removeAll(toOffer.toSet())
            mustOffer.removeAll(toOffer.toSet())
        }

        // Fresh imports go before download retries.
        val batch = importNow + retries
        for ((i, it) in batch.withIndex()) {
            // Progress is reported only for batches of more than one.
            if (batch.size > 1) fx.importProgress(i + 1, batch.size)
            val (h, info) = it
            if (fx.download(h, info)) {
                seen.add(h); downloadWait.remove(h); pending.remove(h)
            } else {
                // The wait stores the info so later retries can download without describing again.
                val stayed = downloadWait[h] ?: Wait(now, now, 0, info).also { downloadWait[h] = it }
                stayed.tries++
                stayed.nextAt = now + backoff(stayed.tries)
                if (now - stayed.firstAt >= GIVE_UP_MILLIS) {
                    downloadWait.remove(h)
                    fx.log("download of handle $h kept failing for ${(now - stayed.firstAt) / 1000}s, offering it")
                    fx.offerHeld(listOf(h), "download kept failing")
                    seen.add(h); pending.remove(h)
                }
            }
        }
    }

    companion object {
        /** How many of the newest listed handles the baseline fallback describes. */
        const val RECENT_SCAN_LIMIT = 60

        /** Retry delay after failed tries: doubles from the first delay up to the maximum. */
        fun backoff(tries: Int) =
            (BACKOFF_FIRST_MILLIS shl (tries - 1).coerceIn(0, 4)).coerceAtMost(BACKOFF_MAX_MILLIS)

        /** After this long a failing handle is offered as held instead of retried. */
        const val GIVE_UP_MILLIS = 5 * 60 * 1000L
        private const val BACKOFF_FIRST_MILLIS = 2_500L
        private const val BACKOFF_MAX_MILLIS = 30_000L
    }
}
