package com.soltelix.labscapture

/** How far the phone has got with the USB printer. */
enum class UsbLinkState { NO_DEVICE, NEEDS_PERMISSION, OPENING, OPEN, FAILED }
