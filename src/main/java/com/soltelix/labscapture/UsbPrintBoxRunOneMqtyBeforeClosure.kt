/*
 * Does the same locked MQTY read as the after-job closure. The elvis return passes back null when
 * there is no session or the query throws.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class UsbPrintBoxRunOneMqtyBeforeClosure(private val box: UsbPrintBox) : suspend (CoroutineScope) -> Int? {
 override suspend fun invoke(scope: CoroutineScope): Int? {
  val value = box.lock.withLock {
   runCatching { box.session?.number(DnpQueries.MQTY) }.getOrNull()
  } ?: return null
  return value
 }
}
