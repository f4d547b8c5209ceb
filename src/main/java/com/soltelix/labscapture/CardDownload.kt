package com.soltelix.labscapture

/** The outcome of one download. */
enum class CardDownload { OK, RETRY, NOT_JPEG, REFUSED_TOO_LARGE }
