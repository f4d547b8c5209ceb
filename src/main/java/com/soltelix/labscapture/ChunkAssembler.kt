package com.soltelix.labscapture

/**
 * Accumulates PTP chunk bytes into the full object, growing the buffer by
 * at least half its size whenever it runs out.
 */
class ChunkAssembler(sizeHint: Int) {
    /**
     * A zero or negative hint still gets a one-byte buffer, so growth always has room to work
     * from.
     */
    private var buf = ByteArray(sizeHint.coerceAtLeast(1))
    var length = 0
        private set

    fun add(chunk: ByteArray) {
        if (chunk.isEmpty()) return
        val need = length + chunk.size
        // Grows to 1.5x or to what is needed, whichever is larger: 100 bytes holding 95 plus a
        // 10-byte chunk becomes 150.
        if (need > buf.size) buf = buf.copyOf(maxOf(need, buf.size + buf.size / 2))
        chunk.copyInto(buf, length)
        length = need
    }

    /**
     * Hands out the internal buffer when exactly full; any later non-empty add then reallocates,
     * so the returned array is not written again.
     */
    fun toBytes(): ByteArray = if (length == buf.size) buf else buf.copyOf(length)
}
