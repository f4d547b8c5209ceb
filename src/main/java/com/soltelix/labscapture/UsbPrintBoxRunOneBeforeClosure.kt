package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class UsbPrintBoxRunOneBeforeClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Int? {
 // Polls the printer status for up to a minute; stops early when it is ready or reports an error needing attention.
 override suspend fun invoke(scope: CoroutineScope): Int? {
  // The deadline is one minute from now; once past it, the last code is returned, even if null.
  var active = 60000L + System.currentTimeMillis()
  while (true) {
   val code = box.lock.withLock {
    // No session or a failed query gives null, so polling continues.
    runCatching { box.session?.status() }.getOrNull()
   }
   box.statusCode = code
   if (code == 0) {
    return code
   }
   if (code != null) {
    val group = DnpStatus.group(code)
    if (group == DnpStatus.Group.FIXABLE || group == DnpStatus.Group.HARDWARE) {
     return code
    }
   }
   if (System.currentTimeMillis() > active) {
    return code
   }
   delay(1000)
  }
 }
}
