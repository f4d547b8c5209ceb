package com.soltelix.labscapture

/**
 * How the uploaded indicator looks after the backend confirmed the upload:
 * the green band for the first three seconds, then the quiet check state.
 */
enum class UploadedBandFade {
    /** The green band + check presentation. */
    BAND,

    /** The quiet state with a small check. */
    CHECK;

    companion object {
        /** Band while less than three seconds have passed since confirmation, otherwise the check. */
        fun presentation(confirmedAtMillis: Long?, nowMillis: Long): UploadedBandFade = when {
            confirmedAtMillis == null -> CHECK
            // Confirmed at 10_000, 12_999 is BAND and 13_000 is CHECK. A now earlier than
            // confirmation stays BAND.
            nowMillis - confirmedAtMillis < 3_000L -> BAND
            else -> CHECK
        }
    }
}
