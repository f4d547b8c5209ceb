package com.soltelix.labscapture

/** The format of the original that left the phone. */
enum class ShotFormat { JPEG, RAW, HEIF, OTHER }
