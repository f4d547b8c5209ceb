package com.soltelix.labscapture

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Turns printing on for this event, stores the returned text as the
 * card's failure line and clears the busy flag.
 */
internal class PrintReasonUiTurnOnPrintingClosure(
    private val store: AppStore,
    private val turnOnFailure: MutableState<String?>,
    private val turnOnBusy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The returned text, null included, replaces the previous failure line; busy is cleared
        // only after the call returns.
        val error = store.turnOnEventPrinting()
        turnOnFailure.value = error
        turnOnBusy.value = false
    }
}
