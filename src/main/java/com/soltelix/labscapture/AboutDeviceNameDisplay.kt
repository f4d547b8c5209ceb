package com.soltelix.labscapture

/**
 * The device-name display: the name to show for this device.
 *
 * [waiting] marks a pending name that has not been confirmed yet.
 */
data class AboutDeviceNameDisplay(val name: String, val waiting: Boolean) {
  companion object {
    val WAITING_TEXT: String
      get() = tr("Waiting to sync", "Esperando para sincronizar",
          "En attente de synchronisation", "Aguardando sincroniza\u00E7\u00E3o", "Wartet auf Synchronisierung")

    /**
     * The message shown when the chosen name is already used by another
     * device on the account. It carries no label text.
     */
    val NAME_TAKEN_MESSAGE: String
      get() = tr(
          "Another device on this account already has that name. Pick a different one.",
          "Otro dispositivo de esta cuenta ya tiene ese nombre. Elija uno diferente.",
          "Un autre appareil de ce compte porte d\u00E9j\u00E0 ce nom. Choisissez-en un autre.",
          "Outro dispositivo desta conta j\u00E1 tem esse nome. Escolha um diferente.",
          "Ein anderes Ger\u00E4t dieses Kontos hat diesen Namen bereits. W\u00E4hlen Sie einen anderen.")

    /**
     * A non-empty pending name when present (marked as waiting), else the
     * confirmed name when it has usable text; null when neither exists.
     */
    fun make(confirmed: String, pending: String?): AboutDeviceNameDisplay? {
      // A pending name wins over the confirmed one. It is not trimmed, so only null or "" falls
      // through, while a whitespace-only pending name is still shown as waiting.
      if (!pending.isNullOrEmpty()) return AboutDeviceNameDisplay(pending, waiting = true)
      // The confirmed name is trimmed; if it is blank and nothing is pending, the result is null
      // and there is no display at all.
      return AboutDeviceName.shown(confirmed)?.let { AboutDeviceNameDisplay(it, waiting = false) }
    }
  }
}
