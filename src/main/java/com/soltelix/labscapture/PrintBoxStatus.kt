/*
 * Turns a snapshot of settings, connection state and the printer's report into one user-facing
 * status with a headline, a detail, a tone and an activity flag. The of function tests conditions
 * in a fixed order and returns the first match, so earlier checks hide later ones. Disabled
 * printing outranks a running search, which outranks a missing host, and so on down to the ready
 * state.
 */
package com.soltelix.labscapture

data class PrintBoxStatus(
    val headline: String,
    val detail: String? = null,
    val tone: Tone,
    val showsActivity: Boolean = false,
) {
    enum class Tone { IDLE, WORKING, READY, WARNING, FAILURE }

    companion object {
        /** Give the box this long to answer at all before calling it lost. */
        const val UNREACHABLE_GRACE = 5.0
        /** Give an answering box this long to find its printer before stating that there is none. */
        const val NO_PRINTER_GRACE = 6.0

        /**
         * elapsed is compared against the two grace constants and readinessWindow, so it must be
         * in the same unit as they are.
         */
        fun of(
            printingEnabled: Boolean,
            hostEntered: Boolean,
            isSearching: Boolean,
            isConnected: Boolean,
            elapsed: Double,
            readinessWindow: Double,
            reachable: Boolean,
            connectionError: String?,
            heardFromBox: Boolean,
            hasPrinter: Boolean,
            printerName: String?,
            deviceStatus: Int?,
            sheetsLeft: Int?,
        ): PrintBoxStatus {
            if (!printingEnabled) {
                return PrintBoxStatus("Printing off", null, Tone.IDLE, false)
            }
            // This is tested before hostEntered, so a running search is shown even when no host
            // has been entered yet.
            if (isSearching) {
                return PrintBoxStatus("Looking for your printer", "Checking this network.", Tone.WORKING, true)
            }
            if (!hostEntered) {
                return PrintBoxStatus("No printer set up", "Let's find it.", Tone.IDLE, false)
            }
            if (!isConnected) {
                if (connectionError != null) {
                    return PrintBoxStatus("Cannot use that address", connectionError, Tone.FAILURE, false)
                }
                return PrintBoxStatus("Not connected", null, Tone.IDLE, false)
            }
            // With elapsed 3.0 this reports "Reaching the printer". With 5.0 it reports "Can't
            // reach", because the test is strictly below the grace.
            if (!reachable) {
                return if (elapsed < UNREACHABLE_GRACE) {
                    PrintBoxStatus("Reaching the printer", null, Tone.WORKING, true)
                } else {
                    PrintBoxStatus(
                        "Can't reach the printer",
                        connectionError ?: "Check this phone is on its WiFi.",
                        Tone.FAILURE,
                        false,
                    )
                }
            }
            if (!heardFromBox) {
                return PrintBoxStatus("Reaching the printer", null, Tone.WORKING, true)
            }
            if (!hasPrinter) {
                // With elapsed 4.0 this reports "Almost there". From 6.0 on it reports the warning
                // that no printer is attached.
                return if (elapsed < NO_PRINTER_GRACE) {
                    PrintBoxStatus("Almost there", "Looking for the printer on its USB.", Tone.WORKING, true)
                } else {
                    PrintBoxStatus(
                        "No printer attached",
                        "The box is fine. Check the printer's USB cable and power.",
                        Tone.WARNING,
                        false,
                    )
                }
            }
            // Codes 16 and 6 are tested before the readiness window, so they show at once.
            if (deviceStatus == 16) {
                return PrintBoxStatus("Printer not responding", "Check its USB cable and power.", Tone.FAILURE, false)
            }
            if (deviceStatus == 6) {
                return PrintBoxStatus("Cover open", "Close the printer's cover.", Tone.WARNING, false)
            }
            // Until elapsed reaches readinessWindow, even a printing code 17 shows as "Found",
            // because that code is only tested after this.
            if (elapsed < readinessWindow) {
                return PrintBoxStatus(
                    headline = if (printerName != null) "Found $printerName" else "Found the printer",
                    detail = "Checking it is really there. A printer that has lost power still reports fine " +
                        "for about sixteen seconds.",
                    tone = Tone.WORKING,
                    showsActivity = true,
                )
            }
            if (deviceStatus == 17) {
                return PrintBoxStatus("Printing", null, Tone.WORKING, true)
            }
            val name = printerName ?: "Printer"
            // A sheetsLeft of 1 gives "1 sheet left" and 3 gives "3 sheets left". Null leaves the
            // detail empty.
            val stock = if (sheetsLeft != null) "$sheetsLeft ${if (sheetsLeft == 1) "sheet" else "sheets"} left" else null
            return PrintBoxStatus("$name ready", stock, Tone.READY, false)
        }
    }
}
