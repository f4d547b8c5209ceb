package com.soltelix.labscapture.redesign

import com.soltelix.labscapture.RollItem
import org.json.JSONObject

/**
 * Setup-progress evaluator for one event and claim source. Persistence goes through the
 * injected [SetupStore].
 */
class SetupProgress(
    private val store: SetupStore,
    private val eventId: String,
    private val source: ClaimSource,
) {
    private val key = "redesign.setup.$eventId.${source.wire}"

    private data class Saved(val startedAtMillis: Long?, val testShotItemId: String?)

    val started: Boolean get() = load().startedAtMillis != null

    /** Stamp "the setup walkthrough was opened" at [atMillis] — only the first call sticks. */
    fun markSetupStarted(atMillis: Long) {
        val cur = load()
        if (cur.startedAtMillis == null) save(cur.copy(startedAtMillis = atMillis))
    }

    fun reset() {
        // "{}" loads as both fields null, so started turns false and the next start picks a new
        // test shot.
        store.put(key, "{}")
    }

    /** Evaluate the current rolls; returns the test-shot state. */
    fun observe(items: List<RollItem>, isOnline: (RollItem) -> Boolean): TestShotState {
        val cur = load()
        val begunAt = cur.startedAtMillis ?: return TestShotState.NONE
        val mine = items.filter { it.eventId == eventId }
        val tracked = cur.testShotItemId
        val trackedId = tracked ?: run {
            // The earliest shot taken at/after setup start is the test shot. Remember it so later shots can't shift it.
            val begun = mine.filter { it.dateMillis >= begunAt }.minByOrNull { it.dateMillis }
                ?: return TestShotState.NONE
            save(cur.copy(testShotItemId = begun.id))
            begun.id
        }
        // Once a test shot is remembered, it reports ARRIVED even when it no longer appears in the
        // list, so the state never falls back to NONE.
        val shot = mine.firstOrNull { it.id == trackedId } ?: return TestShotState.ARRIVED
        return if (isOnline(shot)) TestShotState.ONLINE else TestShotState.ARRIVED
    }

    private fun load(): Saved {
        val raw = store.get(key) ?: return Saved(null, null)
        // Unparseable or mistyped saved data reads as a fresh state rather than throwing.
        return try {
            val o = JSONObject(raw)
            val started = if (o.has("startedAt") && !o.isNull("startedAt")) o.getLong("startedAt") else null
            val tsId = if (o.has("testShotItemId") && !o.isNull("testShotItemId")) o.getString("testShotItemId") else null
            Saved(started, tsId)
        } catch (_: Throwable) {
            Saved(null, null)
        }
    }

    private fun save(s: Saved) {
        val o = JSONObject()
        // Null fields are left out, not written as JSON null; load treats both as absent.
        s.startedAtMillis?.let { o.put("startedAt", it) }
        s.testShotItemId?.let { o.put("testShotItemId", it) }
        store.put(key, o.toString())
    }
}
