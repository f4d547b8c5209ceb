package com.soltelix.labscapture

/** Orders map entries by their Int value, largest first. */
class SonyRemoteStepsMostChangedFirstClosure<T> : Comparator<T> {
    /**
     * An unchecked cast: a T that is not a Map.Entry with an Int value throws ClassCastException.
     * Passing b before a sorts the entries largest first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: T, b: T): Int =
        compareValues((b as Map.Entry<*, Int>).value, (a as Map.Entry<*, Int>).value)
}
