package com.soltelix.labscapture

/** Everything Diagnose infers about a Sony burst. */
data class SonyReading(
    val pcRemote: Boolean? = null,
    val handshakeFailed: Boolean = false,
    val save: SonySave = SonySave.UNKNOWN,
    val jpegArrived: Boolean = false,
    val rawOnly: Boolean = false,
    val incomplete: Boolean = false,
    val notSaved: Int = 0,
    val queueLeft: Int = 0,
    val leftOnCamera: String? = null,
    val heifDropped: Boolean = false,
    val cardListed: Int? = null,
    val cardNotInEvent: Int? = null,
    val cardImport: Pair<Int, Int>? = null,
    val cardJustImported: Int? = null,
    val cardAutoImported: Boolean = false,
    val cardOnlineCheckFailed: Boolean = false,
    /** the card answered, but with nothing dated like our burst: we probably asked the
     *  wrong slot. */
    val cardLooksWrongSlot: Boolean = false,
    /** the scan stopped at this many photos, partway through a bigger card. */
    val cardScanCappedAt: Int? = null,
)
