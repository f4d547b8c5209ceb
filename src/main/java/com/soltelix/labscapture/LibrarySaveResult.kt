/*
 * Outcome of a library save; Failed carries its reason text.
 */
package com.soltelix.labscapture

sealed class LibrarySaveResult {
    object Saved : LibrarySaveResult()
    data class Failed(val reason: String) : LibrarySaveResult()
}
