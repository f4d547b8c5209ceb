package com.soltelix.labscapture

/** Orders pairs by their second (Long) value. */
class GroupControllerLateCandidatesEarliestFirstClosure<T> : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues((a as Pair<*, Long>).second, (b as Pair<*, Long>).second)
}
