package com.soltelix.labscapture

/**
 * The result of one attempt to print a capture.
 */
enum class PrintOutcome {
    /** Nothing is known about a print. */
    UNKNOWN,

    /** The printer had it. */
    PRINTED,

    /** A print was attempted and failed. */
    FAILED,
}
