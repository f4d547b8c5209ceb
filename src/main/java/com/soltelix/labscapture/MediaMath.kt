package com.soltelix.labscapture

import kotlin.math.ceil

/**
 * Printer-process math — copies and sheets — exact integer arithmetic kept out
 * of any UI layer.
 */
object MediaMath {

    /** Total sheets to send: each photo's wanted copies packed N-up, per photo. */
    fun sheetsNeeded(photoCount: Int, copies: Int, printsPerSheet: Int): Int {
        val perSheet = maxOf(1, printsPerSheet)
        // Copies and prints per sheet are clamped to at least 1. For example, 5 copies at 2-up
        // round up to 3 sheets per photo, so 4 photos need 12.
        val copiesPerPhoto = ceil(maxOf(1, copies).toDouble() / perSheet).toInt()
        // A negative photo count yields 0 sheets.
        return maxOf(0, photoCount) * copiesPerPhoto
    }

}
