package com.soltelix.labscapture

import kotlinx.coroutines.Deferred

/** The record of which card frames have been imported, and of those being imported now.
 *
 *  Everything here runs under one lock, so concurrent writers can't lose each other's additions.
 *
 *  **Claiming is reversible; an import is recorded only once the caller confirms it kept the photo.**
 *
 *  Keyed by fingerprint. When the record grows past `cap`, only the newest `keep` entries are kept. */
internal class ImportedFrames(
    initial: Collection<String> = emptyList(),
    private val cap: Int = 10_000,
    private val keep: Int = 8_000,
) {
    private val lock = Any()
    private var imported = LinkedHashSet(initial)
    private val inFlight = HashSet<String>()
    // Built lazily, dropped on every mutation.
    private var sonyIndex: HashMap<String, MutableSet<String>>? = null

    /** True if this frame was imported, is being imported now, was recorded under its legacy
     *  fingerprint, or matches a recorded Sony frame reported under a different name. */
    fun contains(fingerprint: String): Boolean {
        if (synchronized(lock) {
                fingerprint in imported || fingerprint in inFlight ||
                    Ptp.legacyFingerprint(fingerprint).let {
                        it != fingerprint && (it in imported || it in inFlight)
                    }
            }
        ) return true
        // Outside the lock: parse the fingerprint as name and size and look it up as a Sony frame.
        val parts = fingerprint.split('|').takeIf { it.size >= 2 } ?: return false
        val size = parts[1].toLongOrNull() ?: return false
        return containsSonyFrame(parts[0], size)
    }

    private fun sonyKeys(): HashMap<String, MutableSet<String>> = sonyIndex ?: HashMap<String, MutableSet<String>>().also { index ->
        // imported + inFlight: a claimed frame counts the same as an imported one.
        (imported.asSequence() + inFlight.asSequence()).forEach { fp ->
            val p = fp.split('|'); if (p.size >= 2) p[1].toLongOrNull()?.let { size ->
                Ptp.sonyFrameKey(p[0], size)?.let { index.getOrPut(it) { HashSet() }.add(p[0]) }
            }
        }
        sonyIndex = index
    }

    /** A Sony frame under a *different* reporting name than a recorded one is the same photo, so it
     *  matches when its key matches and its name does not. */
    fun containsSonyFrame(name: String, size: Long): Boolean {
        val key = Ptp.sonyFrameKey(name, size) ?: return false
        return synchronized(lock) { sonyKeys()[key]?.any { it != name } == true }
    }

    /** True when nothing is recorded as imported or in flight. */
    val isEmpty: Boolean get() = synchronized(lock) { imported.isEmpty() && inFlight.isEmpty() }

    /** Claim a frame for an import that has not finished yet. It still `contains`, so it won't be
     *  handed out again while mid-flight. `settle` releases the claim. */
    fun markInFlight(fingerprint: String) = synchronized(lock) { inFlight += fingerprint; sonyIndex = null }

    /** An import has ended. Releases the claim; if the photo was kept, records it and returns a
     *  snapshot of the imported set, otherwise returns `null`. */
    fun settle(fingerprint: String, tookIt: Boolean): Set<String>? = synchronized(lock) {
        inFlight -= fingerprint
        sonyIndex = null
        if (!tookIt) return@synchronized null
        imported += fingerprint
        // Return a copy, so the caller gets a snapshot rather than the live set.
        if (imported.size > cap) imported = LinkedHashSet(imported.toList().takeLast(keep))
        LinkedHashSet(imported)
    }

    /** Forget every imported and in-flight frame. Edits the live sets in place. */
    fun clear() = synchronized(lock) { imported.clear(); inFlight.clear(); sonyIndex = null }

    companion object {
        /**
         * Run `onSaved` once the save completes with `true`, `onNotSaved` when it completes otherwise
         * or fails — and *neither* when the save never completes.
         */
        fun rememberWhenSaved(
            saved: Deferred<Boolean>,
            onSaved: () -> Unit,
            onNotSaved: () -> Unit,
        ) {
            saved.invokeOnCompletion { err ->
                val ok = if (err == null) runCatching { saved.getCompleted() }.getOrDefault(false) else false
                if (ok) onSaved() else onNotSaved()
            }
        }
    }
}
