/*
 * Deletes the full image file of each listed id, leaving thumbnails, caches and the item list
 * untouched.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class RollSweepFullsPastBudgetClosure(
    private val stale: List<String>,
    private val roll: Roll
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (s in stale) roll.fullFile(s).delete()
    }
}
