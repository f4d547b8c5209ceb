/*
 * When invoked, copies a search's done and total counts onto the given PrintBox's searchDone and
 * searchTotal.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

internal class PrintBoxSearchProgressClosure(
    private val box: PrintBox,
    private val done: Int,
    private val total: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        box.searchDone = done
        box.searchTotal = total
    }
}
