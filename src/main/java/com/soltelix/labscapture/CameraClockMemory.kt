/*
 * Keeps the latest camera clock reading as Compose state, so readers recompose when record or
 * forget replaces it.
 */
package com.soltelix.labscapture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CameraClockMemory {
    var clockErrorSeconds by mutableStateOf<Double?>(null)
        private set
    var storedCorrectionSeconds by mutableStateOf<Double?>(null)
        private set

    /**
     * Only the stored correction is checked, so a reading whose correction is null still leaves
     * this true.
     */
    val needsReading: Boolean
        get() = storedCorrectionSeconds == null

    fun record(reading: CameraClock.Reading) {
        clockErrorSeconds = reading.clockErrorSeconds
        storedCorrectionSeconds = reading.storedCorrectionSeconds
    }

    fun forget() {
        clockErrorSeconds = null
        storedCorrectionSeconds = null
    }
}
