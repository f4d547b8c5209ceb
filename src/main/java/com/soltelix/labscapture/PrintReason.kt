package com.soltelix.labscapture

/**
 * Why Print is locked, as a line to show, with the action that resolves it.
 *
 * The fix is null where there is no action to offer.
 */
data class PrintReason(val line: String, val fix: PrintFix?, val turnsOnPrinting: Boolean = false)
