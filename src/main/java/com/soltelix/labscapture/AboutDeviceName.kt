package com.soltelix.labscapture

/**
 * Naming copy for this device: the title of the device-name row and the
 * rule for which label text is worth showing at all.
 */
object AboutDeviceName {

  val TITLE: String
    get() = tr("Device name", "Nombre del dispositivo",
        "Nom de l\u2019appareil", "Nome do dispositivo", "Ger\u00E4tename")

  /** The trimmed display text, or null when there is no usable name to show. */
  fun shown(label: String): String? {
    // Whitespace-only labels count as no name, so "   " yields null and " Lab 2 " yields "Lab 2".
    val trimmed = label.trim()
    return trimmed.ifEmpty { null }
  }
}
