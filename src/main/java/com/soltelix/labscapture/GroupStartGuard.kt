package com.soltelix.labscapture

/** Guards against a repeated group start within [windowMillis] of the last one. */
class GroupStartGuard(private val windowMillis: Long = 1500) {
    private var lastStartedAt: Long? = null

    /** True when a second start would land inside the window while a group is open. */
    fun blocks(groups: GroupController, nowMillis: Long): Boolean {
        val last = lastStartedAt ?: return false
        if (groups.openGroup == null) return false
        // A clock that moved backwards gives a negative gap, which falls outside the range and
        // never blocks.
        return nowMillis - last in 0 until windowMillis
    }

    fun started(nowMillis: Long) {
        lastStartedAt = nowMillis
    }
}
