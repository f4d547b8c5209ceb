package com.soltelix.labscapture

/** Where one capture's print goes: the print box, a station, this phone's USB printer, or nowhere. */
enum class PrintRoute {
    BOX,
    STATION,
    USB,
    /**
     * The capture is not printed at all.
     */
    NONE,
}
