package com.soltelix.labscapture

import kotlin.ranges.coerceAtMost

/**
 * "Importing done of total from the camera" progress line for multi-item
 * imports.
 *
 * Returns null for single-item or empty imports, and for a negative count.
 */
object CameraImportProgress {
    fun text(done: Int, total: Int): String? {
        // A total of 0 or 1 shows no line.
        if (total < 2 || done < 0) return null
        // Caps the count so it never exceeds the total, e.g. done 5 of total 3 reads "3 of 3".
        val shown = done.coerceAtMost(total)
        return tr(
            "Importing $shown of $total from the camera",
            "Importando $shown de $total desde la cámara",
            "Importation de $shown sur $total depuis l’appareil photo",
            "Importando $shown de $total da câmera",
            "$shown von $total werden von der Kamera importiert"
        )
    }
}
