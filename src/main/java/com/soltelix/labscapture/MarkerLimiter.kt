package com.soltelix.labscapture

// Rate limits timeline markers with two gates:
//   - the same name again inside [perNameGapMs] is dropped
//   - no more than [perMinute] markers a minute, whatever the name
//
// The dropped count is not hidden: it is handed back with the next
// marker that is admitted.
class MarkerLimiter(
    private val perNameGapMs: Long = 1_000L,
    private val perMinute: Int = 30,
) {
    private val lastByName = HashMap<String, Long>()
    private val stamps = ArrayList<Long>()

    var dropped = 0
        private set

    // Null means drop it. On admission it returns how many markers were
    // dropped since the last admission.
    fun admit(name: String, nowMs: Long): Int? {
        // Pruning first makes the count below cover only the last minute. A stamp exactly 60 000
        // ms old is already gone.
        stamps.removeAll { nowMs - it >= 60_000L }
        val lastSame = lastByName[name]
        // A dropped call records nothing, so retries cannot push the gap later. For example, "a"
        // at 0 is admitted, at 999 dropped, at 1 000 admitted.
        if (lastSame != null && nowMs - lastSame < perNameGapMs) {
            dropped++
            return null
        }
        if (stamps.size >= perMinute) {
            dropped++
            return null
        }
        lastByName[name] = nowMs
        stamps.add(nowMs)
        // Each drop is reported once.
        val carried = dropped
        dropped = 0
        return carried
    }
}
