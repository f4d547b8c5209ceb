package com.soltelix.labscapture.redesign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Bottom bar content of the Setup screen: close, waive and skip buttons depending on the layout state. */
internal fun SetupScreenBottomButtonsClosure(
    layout: SetupLayout,
    onClose: () -> Unit,
    onSkip: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    if (layout.ready) RPrimaryButton(RedesignText.render("close"), onClose,
        Modifier.testTag("redesign.setup.close"), true)
    if (layout.showWaive) ROutlineButton(RedesignText.render("su.waive"), onClose,
        Modifier.testTag("redesign.setup.waive"), true)
    if (layout.showSkip)
        ROutlineButton(RedesignText.render("su.skip"), onSkip,
            Modifier.testTag("redesign.setup.skip"), true)
}
