package com.soltelix.labscapture.redesign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * The done screen's bottom action, rendered from `layout.back`: an enabled outline
 * button on notDone, an enabled primary button otherwise; both return to events.
 */
internal fun DoneScreenBackToEventsClosure(
    layout: DoneLayout,
    onBackToEvents: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val action = RedesignText.render(layout.back!!)
    if (layout.branch == "notDone") {
        // An outline button on the notDone branch, the primary one on every other branch. Both
        // share one test tag, so tests find it either way.
        ROutlineButton(
            text = action,
            onClick = onBackToEvents,
            enabled = true,
            modifier = Modifier.testTag("redesign.done.backToEvents"),
        )
    } else {
        RPrimaryButton(
            text = action,
            onClick = onBackToEvents,
            enabled = true,
            modifier = Modifier.testTag("redesign.done.backToEvents"),
        )
    }
}
