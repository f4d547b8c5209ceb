/*
 * Plain JUnit checks of the print rules, with no Android runner: which route the sheet opens and
 * why a route is blocked, how PrintFit turns and scales a photo onto a page, and the frames and
 * plane bytes of a DnpJob.
 */
package com.soltelix.labscapture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the print routes rest on. */
class PrintRulesTest {
    @Test
    fun theSheetOpensTheChosenRouteUnlessTheBlockedSheetHasAReasonAndItsFix() {
        fun route(master: Boolean, method: PrintMethod, eventPrints: Boolean, station: Boolean) =
            PrintSheetLogic.route(master, method, eventPrints, station)
        // Always asks about the STATION method.
        fun blocked(master: Boolean, eventPrints: Boolean, station: Boolean) =
            PrintReasons.routeBlocked(master, PrintMethod.STATION, eventPrints, station)

        // Without the first flag even the box is refused, and the fix sends the user to printing
        // settings.
        assertEquals(PrintRoute.NONE, route(false, PrintMethod.BOX, true, true))
        assertEquals(PrintFix.OPEN_PRINTING_SETTINGS, blocked(false, true, true).fix)
        // With event prints off the station route is closed, and its block turns printing on.
        assertEquals(PrintRoute.NONE, route(true, PrintMethod.STATION, false, true))
        assertTrue(blocked(true, false, true).turnsOnPrinting)
        // With no station present, the block offers a retry.
        assertEquals(PrintRoute.NONE, route(true, PrintMethod.STATION, true, false))
        assertEquals(PrintFix.RETRY, blocked(true, true, false).fix)
        assertEquals(PrintRoute.STATION, route(true, PrintMethod.STATION, true, true))
        // The box and the USB printer do not wait on the event or a station.
        assertEquals(PrintRoute.BOX, route(true, PrintMethod.BOX, false, false))
        assertEquals(PrintRoute.USB, route(true, PrintMethod.USB, false, false))
    }

    @Test
    fun aPhotoIsTurnedToThePagesShapeAndAWideOneIsFlaggedForItsCrop() {
        val landscape = PrintFit.plan(1600, 1200, 1266, 1836, null)
        assertTrue(landscape.rotated)
        // A 1600 x 1200 landscape photo on a 1266 x 1836 page is turned, so the logical page is
        // 1836 x 1266.
        assertEquals(1836 to 1266, landscape.logicalWidth to landscape.logicalHeight)
        assertEquals(1836 to 1377, landscape.drawnWidth to landscape.drawnHeight)
        // 1836 / 1600 scales 1200 up to 1377; (1266 - 1377) / 2 is -55.5, kept as -55.
        assertEquals(-55, landscape.drawnTop)
        // About 111 of 1377 rows, roughly 8 %, are cropped, which is not flagged.
        assertFalse(landscape.isSevereCrop)
        assertTrue(PrintFit.plan(1920, 1080, 1266, 1836, null).isSevereCrop)
        // Passing false keeps the photo upright.
        assertFalse(PrintFit.plan(1600, 1200, 1266, 1836, false).rotated)
    }

    @Test
    fun theJobIsTheDnpStreamOfFramesAndBottomUpPlanes() {
        val frame = String(DnpQueries.MQTY.frame, Charsets.US_ASCII)
        // The query frame is ASCII text padded with 20 spaces.
        assertEquals("\u001BPINFO  MQTY" + " ".repeat(12 + 8), frame)
        // A 2 x 2 image whose Y plane is 1, 2 over 3, 4, with the other planes zero.
        val planes = DnpPlanes(2, 2, byteArrayOf(1, 2, 3, 4), ByteArray(4), ByteArray(4))
        val job = DnpJob.commands(DnpJobSettings(copies = 3, width = 2, height = 2), planes)
        assertEquals(listOf("CNTRL QTY", "CNTRL CUTTER", "CNTRL OVERCOAT", "IMAGE MULTICUT", "IMAGE YPLANE", "IMAGE MPLANE",
            "IMAGE CPLANE", "CNTRL START"), job.map { it.label })
        // The job ends with the shared START command, and every frame is 32 bytes.
        assertTrue(job.last() === DnpJob.START && job.all { it.frame.size == 32 })
        // Bytes 24 to 31 of a frame hold the payload length as eight decimal digits; the quantity
        // payload is copies = 3, zero-padded.
        assertEquals("00000008" to "00000003", String(job[0].frame, 24, 8) to String(job[0].payload))
        val y = job[4].payload
        assertEquals("%08d".format(y.size), String(job[4].frame, 24, 8))
        // The header of PIXEL_OFFSET bytes is followed by two rows of PLANE_WIDTH bytes each.
        assertEquals(DnpTuning.PIXEL_OFFSET + 2 * DnpTuning.PLANE_WIDTH, y.size)
        // Bytes 18 and 19 hold PLANE_WIDTH as a little-endian 16-bit value.
        assertEquals(DnpTuning.PLANE_WIDTH, y[18].toInt() and 0xFF or (y[19].toInt() and 0xFF shl 8))
        // The bottom row first, centred on white.
        val margin = (DnpTuning.PLANE_WIDTH - 2) / 2
        // The bottom row (3, 4) comes first, centred in the plane row, with 0xFF on each side.
        assertArrayEquals(byteArrayOf(-1, 3, 4, -1), y.copyOfRange(DnpTuning.PIXEL_OFFSET + margin - 1, DnpTuning.PIXEL_OFFSET + margin + 3))
    }
}
