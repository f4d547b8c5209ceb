package com.soltelix.labscapture

import kotlin.comparisons.compareValues

/** Orders recipient rows by their creation time, oldest first. */
class GroupLedgerOldestFirstClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as GroupRecipientRow).createdAtMillis,
        (b as GroupRecipientRow).createdAtMillis,
    )
}
