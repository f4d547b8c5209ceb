package com.soltelix.labscapture

import kotlin.comparisons.compareValues

/** Newest first by each group's earliest window opening; groups with no windows sort last. */
class GroupDetailStateNewestOpenedFirstClosure : Comparator<GroupRecord> {
    override fun compare(a: GroupRecord, b: GroupRecord): Int =
        compareValues(
            b.windows.minOfOrNull { it.openedAtMillis } ?: Long.MIN_VALUE,
            a.windows.minOfOrNull { it.openedAtMillis } ?: Long.MIN_VALUE,
        )
}
