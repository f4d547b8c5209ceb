/*
 * Reads the printer's MQTY count under the box lock. A missing session or a failed query yields
 * null instead of throwing.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class UsbPrintBoxRunOneMqtyAfterClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Int? {
 override suspend fun invoke(scope: CoroutineScope): Int? {
  return box.lock.withLock {
   runCatching { box.session?.number(DnpQueries.MQTY) }.getOrNull()
  }
 }
}
