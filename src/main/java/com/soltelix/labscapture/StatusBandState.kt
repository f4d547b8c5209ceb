package com.soltelix.labscapture

/** What the status band can say. */
enum class StatusBandState { UPLOADING, WAITING, UPLOADED, NOT_SENT }
