package com.soltelix.labscapture

/**
 * Where the camera saves still images, as read from 0xD222.
 */
enum class SonySave {
    /** The camera never sent a value. */
    UNKNOWN,
    /** "PC+Camera". */
    PC_CAMERA,
    /** Saved to the computer only. */
    PC_ONLY,
    /** Some other value. */
    OTHER,
    /** The value could not be read. */
    UNREADABLE,
}
