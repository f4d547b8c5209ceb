package com.soltelix.labscapture

import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * One connected printer: send request/response commands, and write bulk data, all through one place that
 * knows a USB write can be partial and that a printer that has fallen silent must not hang the dialog
 * forever. Bytes are [DnpCommand]s from [DnpFrame]; replies are judged by the [DnpReply] codec.
 */
class DnpSession(
    private val link: DnpLink,
    private val diag: (String) -> Unit = {},
) {
    /**
     * Drain reply bytes that the previous exchange left behind before sending, or they are read as this
     * command's reply.
     */
    fun flush() {
        val buffer = ByteArray(READ_BUFFER)
        // Keep reading to quiet, but bounded: a link that streams without ever going quiet must not spin here forever.
        repeat(8) {
            // At most 8 short reads. Stale data beyond that stays in the link.
            val read = link.read(buffer, 20)
            // Both quiet (0) and failure (-1) end the drain. A failing link is left for the
            // following send to report.
            if (read <= 0) return
            diag("flushed $read stale bytes: ${DnpReply.hex(buffer.copyOf(read), 32)}")
        }
    }

    /** Write all of [bytes], surviving partial USB writes, with a clear error when the printer stops taking data. */
    @Throws(DnpIoException::class)
    fun write(bytes: ByteArray) {
        // Counts bytes accepted so far, so each error states how much of a partial send got
        // through.
        var written = 0
        while (written < bytes.size) {
            val chunk = min(WRITE_CHUNK, bytes.size - written)
            // Each call gets at most WRITE_CHUNK bytes. For example, 40,000 bytes go as 16,384 +
            // 16,384 + 7,232 when every write completes.
            val done = link.write(bytes, written, chunk, WRITE_TIMEOUT_MILLIS)
            when {
                done < 0 -> throw DnpIoException(tr("the USB write failed after $written of ${bytes.size} bytes", "falló la escritura USB después de $written de ${bytes.size} bytes", "l’écriture USB a échoué après $written de ${bytes.size} octets", "a gravação USB falhou após $written de ${bytes.size} bytes", "USB-Schreiben fehlgeschlagen nach $written von ${bytes.size} Bytes"))
                // A zero-byte write is treated as a stalled printer rather than retried, so this
                // loop cannot spin.
                done == 0 -> throw DnpIoException(tr("the printer took no data after $written of ${bytes.size} bytes", "la impresora no recibió datos después de $written de ${bytes.size} bytes", "l’imprimante n’a reçu aucune donnée après $written de ${bytes.size} octets", "a impressora não recebeu dados após $written de ${bytes.size} bytes", "der Drucker hat nach $written von ${bytes.size} Bytes keine Daten angenommen"))
                else -> written += done
            }
        }
    }

    /** Send one command: its frame, then its payload if it has one. Raw-frame writers call [write] directly. */
    @Throws(DnpIoException::class)
    fun send(command: DnpCommand) {
        // Frame and payload are separate writes. A failure in either throws before the diag line.
        write(command.frame)
        if (command.payload.isNotEmpty()) write(command.payload)
        diag("sent ${command.label} (${command.totalBytes} bytes)")
    }

    /**
     * Send a read-only query and collect its reply. Returns whatever came back, possibly nothing; throws
     * only on a USB I/O failure.
     */
    @Throws(DnpIoException::class)
    fun query(command: DnpCommand): ByteArray {
        flush()
        send(command)
        // Wait up to a timeout for the first byte, then keep reading until a quiet gap.
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(READ_BUFFER)
        // Only this first read waits the full REPLY_TIMEOUT_MILLIS. A silent printer yields an
        // empty array, not an error.
        val first = link.read(chunk, REPLY_TIMEOUT_MILLIS)
        if (first < 0) throw DnpIoException(tr("the USB read failed for ${command.label}", "falló la lectura USB de ${command.label}", "la lecture USB a échoué pour ${command.label}", "a leitura USB falhou para ${command.label}", "USB-Lesen fehlgeschlagen für ${command.label}"))
        if (first > 0) {
            buffer.write(chunk, 0, first)
            while (true) {
                // Later reads wait only REPLY_TAIL_MILLIS. A -1 here ends the reply without
                // throwing and keeps the bytes already read.
                val read = link.read(chunk, REPLY_TAIL_MILLIS)
                if (read <= 0) break
                buffer.write(chunk, 0, read)
            }
        }
        // May be empty, in which case status() and number() return null.
        val raw = buffer.toByteArray()
        diag("reply to ${command.label}: ${DnpReply.hex(raw)} \"${DnpReply.text(raw)}\"")
        return raw
    }

    /** The printer's STATUS as a code, or null if the reply holds no number. */
    @Throws(DnpIoException::class)
    fun status(): Int? = DnpReply.number(query(DnpQueries.STATUS))

    /** A numeric read, e.g. how many sheets remain. */
    @Throws(DnpIoException::class)
    fun number(command: DnpCommand): Int? = DnpReply.number(query(command))

    fun close() = link.close()

    companion object {
        /** Longest any one USB write is allowed to wait, in milliseconds, before it is treated as a dead link. */
        const val WRITE_TIMEOUT_MILLIS = 10_000

        /** Longest any one USB read is allowed to wait, in milliseconds. */
        const val REPLY_TIMEOUT_MILLIS = 2_000

        /** Quiet gap, in milliseconds, that ends a multi-packet reply. */
        const val REPLY_TAIL_MILLIS = 100

        // Per-read buffer size. Longer replies arrive over several reads and are joined in query.
        private const val READ_BUFFER = 512

        /** Largest slice of data handed to one USB write. */
        const val WRITE_CHUNK = 16_384
    }
}
