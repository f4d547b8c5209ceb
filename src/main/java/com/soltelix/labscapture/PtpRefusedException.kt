package com.soltelix.labscapture

/** The camera refused the exchange. */
internal class PtpRefusedException(message: String) : PtpException(message)
