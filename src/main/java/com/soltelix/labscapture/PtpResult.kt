package com.soltelix.labscapture

/** One decoded PTP transaction: the response code, its parameters, and any data phase. */
data class PtpResult(
    /** Bytes of the data phase when the camera sends one; null otherwise. */
    val data: ByteArray?,
    val responseCode: Int?,
    val responseParams: List<Long>,
    /** Bytes of a data phase that was read and dropped rather than kept. */
    val discardedBytes: Long = 0,
    /** The first bytes of that dropped data phase. */
    val discardedHead: ByteArray? = null,
) {
    /** True when the camera answered 0x2001 OK. */
    val ok: Boolean get() = responseCode == 0x2001

    // ByteArray needs structural equality or two transactions never compare equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PtpResult) return false
        // discardedBytes and discardedHead take no part in equality.
        return responseCode == other.responseCode &&
            responseParams == other.responseParams &&
            (data?.contentEquals(other.data ?: byteArrayOf()) ?: (other.data == null))
    }

    /**
     * Hashes the same three fields equals compares; the discarded fields are left out.
     */
    override fun hashCode(): Int =
        31 * (data?.contentHashCode() ?: 0) + 31 * (responseCode ?: 0) + responseParams.hashCode()
}
