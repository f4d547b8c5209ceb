/*
 * Sealed set of roster states: loading, a known family carrying its members and full flag, a new
 * number, or offline.
 */
package com.soltelix.labscapture

sealed interface FamilyRosterState {
    object Loading : FamilyRosterState
    data class KnownFamily(val members: List<FamilyRosterMember>, val full: Boolean) : FamilyRosterState
    object NewNumber : FamilyRosterState
    object Offline : FamilyRosterState
}
