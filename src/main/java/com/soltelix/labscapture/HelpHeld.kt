package com.soltelix.labscapture

/**
 * The bytes and MIME type of one held Help file.
 */
class HelpHeld(
    val bytes: ByteArray,
    val mime: String,
)
