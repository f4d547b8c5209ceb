package com.soltelix.labscapture

import kotlin.comparisons.compareValues

/**
 * Orders groups by the closing time of their last window, most recently closed
 * first. Groups with no windows or whose last window is still open sort last.
 */
class GroupStoreRecentlyClosedFirstClosure : Comparator<GroupRecord> {

    override fun compare(a: GroupRecord, b: GroupRecord): Int =
        compareValues(
            b.windows.lastOrNull()?.closedAtMillis ?: Long.MIN_VALUE,
            a.windows.lastOrNull()?.closedAtMillis ?: Long.MIN_VALUE,
        )
}
