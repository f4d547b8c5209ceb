package com.soltelix.labscapture

/**
 * The status lines for a print run's state, as pure strings.
 */
object PrintQueueLabel {
    /**
     * What is on the printer now and what follows. Null once nothing is in
     * flight.
     */
    fun describe(printing: Boolean, waiting: Int): String? = when {
        // The combined case must come first, or the single "Printing" branch would hide the
        // waiting count.
        printing && waiting > 0 -> "Printing, $waiting waiting"
        printing -> "Printing"
        waiting > 0 -> "$waiting waiting"
        else -> null
    }

    /**
     * The summary when a run ends. Null when nothing was printed and nothing
     * failed.
     */
    fun summary(printed: Int, failed: Int): String? = when {
        printed == 0 && failed == 0 -> null
        failed == 0 -> "Printed $printed ${sheets(printed)}."
        printed == 0 -> "$failed ${sheets(failed)} failed. See the print log."
        else -> "Printed $printed ${sheets(printed)}. $failed failed. See the print log."
    }

    /**
     * Only exactly 1 is singular; for example summary(1, 2) gives "Printed 1 print. 2 failed. See
     * the print log."
     */
    private fun sheets(n: Int) = if (n == 1) "print" else "prints"
}
