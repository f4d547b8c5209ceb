/*
 * Pins tether rules without a real camera. ImportedFrames must treat two spellings of a file name
 * with the same size as one frame. NonCanonIntake must download a shot taken after connecting and
 * offer an older one. ScriptedPipe replays canned PTP containers, built by container, so
 * PtpSession's handling of a discarded data phase and of outgoing data can be checked byte by
 * byte.
 */
package com.soltelix.labscapture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Each test builds its own objects, so no state carries from one test to another.
 */
class TetherRulesTest {
    @Test
    fun aSonyFrameImportedUnderOneNameIsKnownUnderTheOther() {
        val frames = ImportedFrames()
        // The frame is marked in flight and then settled as taken, and only after settling is it
        // asked about under the other spelling.
        frames.markInFlight(Ptp.fingerprint("_DSC01234.JPG", 5_000_000))
        frames.settle(Ptp.fingerprint("_DSC01234.JPG", 5_000_000), tookIt = true)
        assertTrue(frames.contains(Ptp.fingerprint("DSC01234.JPG", 5_000_000)))
        // The same name with another size, or the next number with the same size, must not match.
        assertFalse(frames.contains(Ptp.fingerprint("DSC01234.JPG", 4_000_000)))
        assertFalse(frames.contains(Ptp.fingerprint("DSC01235.JPG", 5_000_000)))
    }

    @Test
    fun anotherBodysFreshShotIsImportedAndOneFromBeforeTheConnectionIsOffered() {
        val connectedAt = 1_700_000_000_000L
        // Handle 1 was taken three hours before connecting and handle 2 a minute after, as judged
        // at connectedAt + 61,000 ms.
        val infos = mapOf(
            1L to Ptp.ObjectInfo(Ptp.FORMAT_JPEG, 100, "DSC_0001.JPG", connectedAt - 3 * 3_600_000L),
            2L to Ptp.ObjectInfo(Ptp.FORMAT_JPEG, 100, "DSC_0002.JPG", connectedAt + 60_000L),
        )
        val downloaded = ArrayList<Long>()
        val offered = ArrayList<Long>()
        val intake = NonCanonIntake(NonCanonNewShots(connectedAt), HashSet())
        intake.process(connectedAt + 61_000L, listOf(1L, 2L), object : NonCanonIntake.Effects {
            override fun download(handle: Long, info: Ptp.ObjectInfo) = downloaded.add(handle)
            override fun describe(handle: Long) = infos[handle]
            override fun offerHeld(handles: List<Long>, reason: String) { offered += handles }
            override fun rawRefused(name: String) = Unit
            override fun log(line: String) = Unit
        })
        assertEquals(listOf(2L), downloaded)
        assertEquals(listOf(1L), offered)
    }

    /** A camera that answers each command from a script, one container per read. */
    private class ScriptedPipe(vararg answers: ByteArray) : BulkPipe {
        val written = ArrayList<ByteArray>()
        private val reads = ArrayDeque(answers.toList())
        override val maxInPacket = 512
        override val maxOutPacket = 512
        /**
         * Keeps a copy trimmed to length, since the caller's buffer may be reused.
         */
        override fun write(data: ByteArray, length: Int, timeoutMs: Int) = length.also { written += data.copyOf(length) }
        override fun read(into: ByteArray, length: Int, timeoutMs: Int): Int {
            val next = reads.removeFirstOrNull() ?: return 0
            val n = minOf(length, next.size)
            next.copyInto(into, 0, 0, n)
            if (n < next.size) reads.addFirst(next.copyOfRange(n, next.size))
            return n
        }
        override fun clearHalt() = true
        override fun close() = Unit
    }

    /**
     * Builds a 12-byte header of total length (u32 at 0), type (u16 at 4), code (u16 at 6) and
     * transaction (u32 at 8), followed by the payload. An empty payload gives a length of 12.
     */
    private fun container(type: Int, code: Int, tx: Int, payload: ByteArray = ByteArray(0)) =
        ByteArray(12 + payload.size).also {
            Ptp.putU32(it, 0, it.size.toLong()); Ptp.putU16(it, 4, type); Ptp.putU16(it, 6, code); Ptp.putU32(it, 8, tx.toLong())
            payload.copyInto(it, 12)
        }

    @Test
    fun aDroppedDataPhaseIsCountedWholeAndASentOneCarriesTheTransaction() {
        // 200,000 bytes starting with the JPEG start marker, far more than one 512-byte read.
        val raw = ByteArray(200_000) { (it % 251).toByte() }.also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte() }
        // The script holds a data container and a response for transaction 0, then a response for
        // transaction 1.
        val pipe = ScriptedPipe(container(2, 0x1009, 0, raw), container(3, 0x2001, 0), container(3, 0x2001, 1))
        val session = PtpSession(pipe)

        val dropped = session.transact(0x1009, listOf(0xFFFFC001L), discard = true)
        assertNull(dropped.data)
        // The count is the payload only, 200,000, without the 12-byte header.
        assertEquals(raw.size.toLong(), dropped.discardedBytes)
        // The first HEAD_BYTES of the dropped data are kept for inspection.
        assertArrayEquals(raw.copyOf(PtpSession.HEAD_BYTES), dropped.discardedHead)

        session.transact(0x1016, listOf(0xD035L), outData = byteArrayOf(1))
        val sent = pipe.written.last()
        // The last write is the outgoing data container: type 2, the command's code and
        // transaction 1, the id after the first transaction's 0.
        assertEquals(listOf(2, 0x1016, 1), listOf(Ptp.u16(sent, 4), Ptp.u16(sent, 6), Ptp.u32(sent, 8).toInt()))
        assertEquals(1.toByte(), sent[12])
    }
}
