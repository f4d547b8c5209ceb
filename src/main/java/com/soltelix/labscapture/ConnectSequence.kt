package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Connect steps: binding runs on its own in [scope], while polling and then loading sizes run
 * in order.
 */
object ConnectSequence {
  suspend fun run(
    scope: CoroutineScope,
    bind: suspend () -> Unit,
    poll: suspend () -> Unit,
    loadSizes: suspend () -> Unit,
  ) {
    // Not awaited: poll starts at once, and run may return before bind finishes.
    scope.launch { bind() }
    poll()
    loadSizes()
  }
}
