package com.soltelix.labscapture

/**
 * The wire under a [DnpSession]: whatever carries bytes to the printer and
 * answers back.
 */
interface DnpLink {
    /** Writes up to [length] bytes starting at [offset]; returns how many were
     *  written, or -1 when the link failed. */
    fun write(data: ByteArray, offset: Int, length: Int, timeoutMillis: Int): Int

    /** Reads the reply stream into [buffer]; returns bytes read, 0 when
     *  nothing within the timeout, or -1 when the link failed. */
    fun read(buffer: ByteArray, timeoutMillis: Int): Int

    /**
     * Releases the wire; DnpSession.close passes straight through to this, and the session holds
     * nothing else to release.
     */
    fun close()
}
