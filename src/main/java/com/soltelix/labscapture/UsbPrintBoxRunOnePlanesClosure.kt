/*
 * Converts the ARGB pixel array into printer planes sized by the job settings' width and height,
 * without taking the box lock.
 */
package com.soltelix.labscapture

import kotlinx.coroutines.CoroutineScope

class UsbPrintBoxRunOnePlanesClosure(
 private val argb: IntArray,
 private val settings: DnpJobSettings,
) : suspend (CoroutineScope) -> DnpPlanes {
 override suspend fun invoke(scope: CoroutineScope): DnpPlanes {
  return DnpPlanes.fromArgb(argb, settings.width, settings.height)
 }
}
