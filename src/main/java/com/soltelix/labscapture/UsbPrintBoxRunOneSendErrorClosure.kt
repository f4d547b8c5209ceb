/*
 * Streams every command of one print job to the open session while holding the box lock, so no
 * status or counter query can slip between commands. A failure comes back as a message string
 * instead of an exception.
 */
package com.soltelix.labscapture

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class UsbPrintBoxRunOneSendErrorClosure(
 private val box: UsbPrintBox,
 private val settings: DnpJobSettings,
 private val planes: DnpPlanes,
 private val startSent: AtomicReference<Boolean?>,
) : suspend (CoroutineScope) -> String? {
 // Sends the whole job; returns an error message, or null on success.
 override suspend fun invoke(scope: CoroutineScope): String? {
  return box.lock.withLock {
   val s = box.session ?: return@withLock tr(
    "The printer was unplugged.",
    "Se desconectó la impresora.",
    "L’imprimante a été débranchée.",
    "A impressora foi desconectada.",
    "Der Drucker wurde abgesteckt.",
   )
   try {
    DnpJob.commands(settings, planes).forEach { command ->
     if (command === DnpJob.START) {
      // The flag is set before the send, so it already reads true if sending the start command
      // itself throws.
      startSent.set(true)
     }
     s.send(command)
    }
    null
   } catch (e: Exception) {
    // An exception stops the remaining commands. Its message is returned if it has one, otherwise
    // a localized fallback.
    e.message ?: tr(
     "The USB transfer failed.",
     "Falló la transferencia USB.",
     "Le transfert USB a échoué.",
     "A transferência USB falhou.",
     "Die USB-Übertragung ist fehlgeschlagen.",
    )
   }
  }
 }
}
