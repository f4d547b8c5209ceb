package com.soltelix.labscapture

/**
 * The result of resizing, orienting and branding, together with the choices it
 * was prepared for.
 */
@Suppress("ArrayInDataClass") // Compared by identity; see equals and hashCode.
data class PreparedPrint(
    val opId: String,
    val sizeId: String,
    val brandedRequested: Boolean,
    val rotate: Boolean?,
    val jpeg: ByteArray,
    /** What the JPEG actually is, as opposed to what was asked for. */
    val branded: Boolean,
) {
    /** Whether this print was prepared for exactly these choices. */
    fun isFor(opId: String, sizeId: String, brandedRequested: Boolean, rotate: Boolean?): Boolean =
        this.opId == opId && this.sizeId == sizeId &&
            this.brandedRequested == brandedRequested && this.rotate == rotate

    /**
     * Identity only: a copy() or a print with the same fields and bytes is never equal, so a
     * stored print matches only itself.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
