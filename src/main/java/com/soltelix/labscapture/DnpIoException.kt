package com.soltelix.labscapture

import java.io.IOException

/** The USB line to a DNP printer failed: a write, a read, or opening the device. */
class DnpIoException(message: String) : IOException(message)
