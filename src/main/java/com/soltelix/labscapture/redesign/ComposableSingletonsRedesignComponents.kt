/*
 * Holds one reused composable lambda that takes a ColumnScope and ignores it. Unless it skips, it
 * only opens and closes a trace section and emits no content.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$RedesignComponentsKt` {
    val lambda_1: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1750569844,
        false
    ) { _: ColumnScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:RedesignComponents.kt#bi1rsf")
        // Skip when nothing changed and the composer allows reuse.
        if (changed and 0x11 == 16 && composer.skipping) {
            // With mask 0x11, changed = 0x10 gives 16 and may skip, while 0x11 gives 17 and takes
            // the trace branch.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1750569844, changed, -1,
                    "com.soltelix.labscapture.redesign.ComposableSingletons\$RedesignComponentsKt.lambda-1.<anonymous> (RedesignComponents.kt:218)"
                )
            }
            // The end call is guarded like the start, so trace events stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function3<ColumnScope, Composer, Int, Unit>
}
