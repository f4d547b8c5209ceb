package com.soltelix.labscapture

/**
 * Where a photo entered this device.
 */
enum class PhotoOrigin { PHONE_SHUTTER, LIBRARY_PICK, TETHERED, WIFI_CARD }
