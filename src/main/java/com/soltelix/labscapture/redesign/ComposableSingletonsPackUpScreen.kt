/*
 * Holds one composable lambda that is created once and reused. Its body records source
 * information. It then either skips to the group end or opens and closes a trace section without
 * emitting any content.
 */
package com.soltelix.labscapture.redesign

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PackUpScreenKt` {
    /**
     * The same key is passed to traceEventStart, tying the trace section to this lambda.
     */
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2014056582,
        false
    ) { composer: Composer, changed: Int ->
        sourceInformation(composer, "C:PackUpScreen.kt#bi1rsf")
        // Skip when nothing changed and the composer allows reuse.
        if (changed and 3 == 2 && composer.skipping) {
            // For example, changed = 2 gives 2 and 3 = 2, so it skips when composer.skipping is
            // true, while changed = 0 never skips.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2014056582, changed, -1,
                    "com.soltelix.labscapture.redesign.ComposableSingletons\$PackUpScreenKt.lambda-1.<anonymous> (PackUpScreen.kt:171)"
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>
}
