package com.soltelix.labscapture

/** Nothing is ever refused. */
internal class GroupReconcilerRefusedMoveSinceClosure : suspend (Long, List<String>) -> Boolean {
    /**
     * Returns false for any since and targets, including an empty target list.
     */
    override suspend fun invoke(since: Long, targets: List<String>): Boolean = false
}
