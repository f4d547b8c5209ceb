package com.soltelix.labscapture

import java.io.ByteArrayOutputStream

/**
 * Runs one PTP transaction at a time over any [BulkPipe].
 *
 * A command is a single request container. The response is either another container (commands with
 * no data phase) or a data container carrying the payload, followed by a response container. Large
 * payloads arrive across many reads, so we read until the container is complete rather than
 * guessing its size from one read.
 */
class PtpSession(
    private val pipe: BulkPipe,
    private val timeoutMs: Int = 8000,
) {
    /**
     * Called only for transactions that complete; failures reach the caller as exceptions.
     */
    var onLog: ((String) -> Unit)? = null

    private var nextTransactionId = 0

    /** The id the next transaction will carry. */
    val upcomingTransactionId: Int get() = nextTransactionId

    /** Numbers the next transaction 0 again, as a fresh session expects. */
    fun restartNumbering() {
        nextTransactionId = 0
    }

    /**
     * Runs one transaction. [label] is what the log and the recorder show for it.
     *
     * [outData] is sent as a data phase under the same transaction id; [firstReadTimeoutMs]
     * replaces the timeout of the first read only; with [discard] the data phase is read and
     * dropped, and only its size and first bytes are kept.
     *
     * Every transaction is recorded, including the ones that fail.
     */
    fun transact(
        opcode: Int,
        params: List<Long> = emptyList(),
        label: String = "0x%04X".format(opcode),
        outData: ByteArray? = null,
        firstReadTimeoutMs: Int? = null,
        discard: Boolean = false,
    ): PtpResult {
        // The id is used up even when the transaction fails, so a retry carries a new one.
        val id = nextTransactionId++
        val started = System.nanoTime()
        val request = Ptp.commandContainer(opcode, id, params)
        try {
            writeAll(request)
            // The data phase reuses the command's transaction id.
            if (outData != null) writeAll(dataContainer(opcode, id, outData))
            var response = readContainer(firstReadTimeoutMs ?: timeoutMs, discard)
                ?: throw PtpException("$label: the camera answered nothing at all")
            val data: ByteArray?
            var dropped = 0L
            var head: ByteArray? = null
            // Container type 2 is a data phase, 3 is the response.
            if (response.type == 2) {
                if (discard) {
                    data = null
                    dropped = response.payloadBytes
                    head = response.payload
                } else {
                    data = response.payload
                }
                // The response after a data phase is read with the normal timeout and is never
                // discarded.
                response = readContainer() ?: throw PtpException(
                    "$label: a data phase arrived with no response after it",
                )
            } else {
                data = null
            }
            if (response.type != 3) {
                throw PtpException("$label: expected a response container, got type ${response.type}")
            }
            // A response for a different transaction is not accepted as this one's answer.
            if (response.transactionId != id.toLong()) {
                throw PtpException(
                    "$label: response carried transaction ${response.transactionId}, expected $id",
                )
            }
            onLog?.invoke(
                "ptp $label tx=$id -> ${Ptp.describeResponse(response.code)}" +
                    (if (data != null) ", ${data.size} bytes" else "") +
                    (if (discard) ", $dropped bytes dropped" else ""),
            )
            PtpRecorder.record(
                label, opcode, params, data, response.code, null,
                millisSince(started), id.toLong(), response.params,
            )
            return PtpResult(data, response.code, response.params, dropped, head)
        } catch (t: Throwable) {
            // Failures are recorded with no data or response code, then rethrown unchanged.
            PtpRecorder.record(label, opcode, params, null, null, t, millisSince(started), id.toLong())
            throw t
        }
    }

    private fun millisSince(startedNanos: Long): Int =
        ((System.nanoTime() - startedNanos) / 1_000_000).toInt()

    /** Clears a stalled endpoint. */
    fun clearHalt(): Boolean = pipe.clearHalt()

    fun close() = pipe.close()

    private fun dataContainer(opcode: Int, id: Int, payload: ByteArray): ByteArray {
        val out = ByteArray(Ptp.HEADER_BYTES + payload.size)
        // The length at offset 0 counts the header as well as the payload.
        Ptp.putU32(out, 0, out.size.toLong())
        Ptp.putU16(out, 4, Ptp.CONTAINER_DATA)
        Ptp.putU16(out, 6, opcode)
        Ptp.putU32(out, 8, id.toLong())
        payload.copyInto(out, Ptp.HEADER_BYTES)
        return out
    }

    private fun writeAll(bytes: ByteArray) {
        val sent = pipe.write(bytes, bytes.size, timeoutMs)
        if (sent < bytes.size) {
            throw PtpException("wrote $sent of ${bytes.size} bytes to the camera")
        }
        // A PTP container that is an exact multiple of the bulk-out packet size must be followed by a
        // zero-length packet so the camera knows the transfer has ended. Guarded on a non-zero max
        // packet so a pipe that doesn't report one sends nothing extra.
        val mp = pipe.maxOutPacket
        if (mp > 0 && bytes.size % mp == 0) pipe.write(ByteArray(0), 0, timeoutMs)
    }

    /**
     * Reads one complete container: first read the 12-byte header to learn the total length, then
     * keep reading until that many bytes have arrived. Returns null when the camera simply has
     * nothing to say yet (a timeout on the first read of a transaction that is still in progress).
     * With [discard], a data container is counted rather than kept, all but its first bytes.
     */
    private fun readContainer(firstTimeoutMs: Int = timeoutMs, discard: Boolean = false): Container? {
        // Never asks for less than READ_CHUNK, nor less than one full packet.
        val readSize = maxOf(pipe.maxInPacket, READ_CHUNK)
        val buffer = ByteArray(readSize)

        val first = pipe.read(buffer, readSize, firstTimeoutMs)
        // A zero-length read can be a genuine empty packet; one quick retry distinguishes it from
        // a real timeout before we give up.
        val firstLen = if (first == 0) pipe.read(buffer, readSize, firstTimeoutMs) else first
        // A negative count is an error; zero twice in a row means there is nothing to read yet.
        if (firstLen < 0) throw PtpException("the camera stopped answering")
        if (firstLen == 0) return null

        // 12 bytes is the smallest container there is, so anything shorter is corrupt, not "still
        // arriving", and carving fields out of it would hand back garbage.
        val headerSize = 12
        if (firstLen < headerSize) {
            throw PtpException("a $firstLen byte reply is not a PTP container")
        }

        // Header layout: length at 0, type at 4, code at 6, transaction id at 8.
        val length = Ptp.u32(buffer, 0)
        val type = Ptp.u16(buffer, 4)
        val code = Ptp.u16(buffer, 6)
        val transactionId = Ptp.u32(buffer, 8)

        val unknownLength = length == 0xFFFFFFFFL // no length declared: read until the stream ends
        val dropping = discard && type == 2
        // Refuse an absurd declared length before buffering it; a dropped one is never buffered.
        if (!unknownLength && !dropping && length > MAX_CONTAINER_BYTES) {
            throw PtpException("the camera declared a $length byte container, refusing it")
        }
        val total = length

        val collected = ByteArrayOutputStream(maxOf(firstLen, headerSize))
        // Bytes past the declared length are not counted as part of this container.
        val firstKept = if (unknownLength) firstLen else minOf(firstLen.toLong(), total).toInt()
        // When dropping, only the header and HEAD_BYTES are kept. Example: a declared
        // 1,000,012-byte data container keeps 28 bytes and counts 999,984 as dropped.
        collected.write(buffer, 0, if (dropping) minOf(firstKept, headerSize + HEAD_BYTES) else firstKept)
        var dropped = if (dropping) (firstKept - collected.size()).toLong() else 0L

        while (unknownLength || collected.size() + dropped < total) {
            // A read never requests more than is left of the declared length.
            val want = if (unknownLength) readSize else minOf(readSize.toLong(), total - collected.size() - dropped).toInt()
            val n = pipe.read(buffer, want, timeoutMs)
            if (n < 0) throw PtpException("the camera stopped answering mid-transfer")
            // A zero-length read ends the loop early, and a short container is returned as
            // collected.
            if (n == 0) break
            if (dropping) dropped += n else collected.write(buffer, 0, n)
            // On a stream of unknown length, a read shorter than requested marks its end.
            if (n < want && unknownLength) break
        }

        val bytes = collected.toByteArray()
        // Only a response carries parameters, and only as many whole 4-byte values as arrived, up
        // to 5.
        val params = if (type == 3) {
            // 5 parameters is the most a container can carry.
            (0 until minOf((bytes.size - headerSize) / 4, 5)).map { Ptp.u32(bytes, headerSize + it * 4) }
        } else {
            emptyList()
        }
        val payload = if (type == 2) {
            // A declared length under 12 leaves fewer than 12 bytes collected; minOf keeps the
            // range valid and the payload empty.
            bytes.copyOfRange(minOf(headerSize, bytes.size), bytes.size)
        } else {
            null
        }
        // payloadBytes is the full data phase size: in the example above, 16 kept plus 999,984
        // dropped gives 1,000,000.
        return Container(type, code, transactionId, params, payload, (payload?.size ?: 0) + dropped)
    }

    private data class Container(
        val type: Int,
        val code: Int,
        val transactionId: Long,
        val params: List<Long>,
        val payload: ByteArray?,
        val payloadBytes: Long,
    )

    companion object {
        const val READ_CHUNK = 64 * 1024
        /**
         * Cap on a container that will be buffered in memory: 80 MiB.
         */
        const val MAX_CONTAINER_BYTES: Long = 80L * 1024 * 1024
        /** How much of a dropped data phase is kept: enough to tell what it was. */
        const val HEAD_BYTES = 16
    }
}
