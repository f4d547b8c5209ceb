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
    var onLog: ((String) -> Unit)? = null

    private var nextTransactionId = 0

    /**
     * Runs one transaction. [label] is what the log and the recorder show for it.
     *
     * Every transaction is recorded, including the ones that fail.
     */
    fun transact(
        opcode: Int,
        params: List<Long> = emptyList(),
        label: String = "0x%04X".format(opcode),
    ): PtpResult {
        val id = nextTransactionId++
        val started = System.nanoTime()
        val request = Ptp.commandContainer(opcode, id, params)
        try {
            writeAll(request)
            var response = readContainer()
                ?: throw PtpException("$label: the camera answered nothing at all")
            val data: ByteArray?
            // Container type 2 is a data phase, 3 is the response.
            if (response.type == 2) {
                data = response.payload
                response = readContainer() ?: throw PtpException(
                    "$label: a data phase arrived with no response after it",
                )
            } else {
                data = null
            }
            if (response.type != 3) {
                throw PtpException("$label: expected a response container, got type ${response.type}")
            }
            if (response.transactionId != id.toLong()) {
                throw PtpException(
                    "$label: response carried transaction ${response.transactionId}, expected $id",
                )
            }
            onLog?.invoke(
                "ptp $label tx=$id -> ${Ptp.describeResponse(response.code)}" +
                    (if (data != null) ", ${data.size} bytes" else ""),
            )
            PtpRecorder.record(
                label, opcode, params, data, response.code, null,
                millisSince(started), id.toLong(), response.params,
            )
            return PtpResult(data, response.code, response.params)
        } catch (t: Throwable) {
            PtpRecorder.record(label, opcode, params, null, null, t, millisSince(started), id.toLong())
            throw t
        }
    }

    private fun millisSince(startedNanos: Long): Int =
        ((System.nanoTime() - startedNanos) / 1_000_000).toInt()

    /** Clears a stalled endpoint. */
    fun clearHalt(): Boolean = pipe.clearHalt()

    fun close() = pipe.close()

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
     */
    private fun readContainer(): Container? {
        val readSize = maxOf(pipe.maxInPacket, READ_CHUNK)
        val buffer = ByteArray(readSize)

        val first = pipe.read(buffer, readSize, timeoutMs)
        // A zero-length read can be a genuine empty packet; one quick retry distinguishes it from
        // a real timeout before we give up.
        val firstLen = if (first == 0) pipe.read(buffer, readSize, timeoutMs) else first
        if (firstLen < 0) throw PtpException("the camera stopped answering")
        if (firstLen == 0) return null

        // 12 bytes is the smallest container there is, so anything shorter is corrupt, not "still
        // arriving", and carving fields out of it would hand back garbage.
        val headerSize = 12
        if (firstLen < headerSize) {
            throw PtpException("a $firstLen byte reply is not a PTP container")
        }

        val length = Ptp.u32(buffer, 0)
        val type = Ptp.u16(buffer, 4)
        val code = Ptp.u16(buffer, 6)
        val transactionId = Ptp.u32(buffer, 8)

        val unknownLength = length == 0xFFFFFFFFL // no length declared: read until the stream ends
        // Refuse an absurd declared length before buffering it.
        if (!unknownLength && length > MAX_CONTAINER_BYTES) {
            throw PtpException("the camera declared a $length byte container, refusing it")
        }
        val total = length.toInt()

        val collected = ByteArrayOutputStream(maxOf(firstLen, headerSize))
        collected.write(buffer, 0, if (unknownLength) firstLen else minOf(firstLen, total))

        while (unknownLength || collected.size() < total) {
            val want = if (unknownLength) readSize else minOf(readSize, total - collected.size())
            val n = pipe.read(buffer, want, timeoutMs)
            if (n < 0) throw PtpException("the camera stopped answering mid-transfer")
            if (n == 0) break
            collected.write(buffer, 0, n)
            // On a stream of unknown length, a read shorter than requested marks its end.
            if (n < want && unknownLength) break
        }

        val bytes = collected.toByteArray()
        val params = if (type == 3) {
            // 5 parameters is the most a container can carry.
            (0 until minOf((bytes.size - headerSize) / 4, 5)).map { Ptp.u32(bytes, headerSize + it * 4) }
        } else {
            emptyList()
        }
        val payload = if (type == 2) {
            bytes.copyOfRange(minOf(headerSize, bytes.size), bytes.size)
        } else {
            null
        }
        return Container(type, code, transactionId, params, payload)
    }

    private data class Container(
        val type: Int,
        val code: Int,
        val transactionId: Long,
        val params: List<Long>,
        val payload: ByteArray?,
    )

    companion object {
        const val READ_CHUNK = 64 * 1024
        const val MAX_CONTAINER_BYTES: Long = 80L * 1024 * 1024
    }
}
