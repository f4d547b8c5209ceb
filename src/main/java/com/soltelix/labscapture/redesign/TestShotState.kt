/*
 * Pairs each test shot state with its wire string. fromWire throws if no entry matches.
 */
package com.soltelix.labscapture.redesign

enum class TestShotState(val wire: String) {
    NONE("none"), ARRIVED("arrived"), ONLINE("online");
    companion object {
        fun fromWire(s: String): TestShotState = entries.first { it.wire == s }
    }
}
