package com.soltelix.labscapture

import java.io.IOException

/**
 * An I/O failure in the PTP layer.
 */
open class PtpException(message: String) : IOException(message)
