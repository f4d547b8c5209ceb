/*
 * Drives the print sheet end to end against a WcmBox running in a temporary folder, with shared
 * preferences set so the app prints through the box at the box's host. One test adds a copy,
 * prints, and checks the in-memory log, the box's sheet count, the image the box received and the
 * log file written to app storage. The other test detaches the printer from the box and waits for
 * the matching alert.
 */
package com.soltelix.labscapture

import devices.WcmBox
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The Wi-Fi print box: the print sheet reaches it, sends a photo in its size and follows it out. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoxPrintTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The print sheet for one photo, with printing on through [box]. */
    private fun printSheetThrough(box: WcmBox): Pair<Phone, AppStore> {
        // commit writes the preferences synchronously, so they are stored before the print sheet
        // is built from them.
        RuntimeEnvironment.getApplication().getSharedPreferences("smplabs", 0).edit().putBoolean("printingEnabled", true)
            .putString("printMethod", "BOX").putString("printBoxHost", box.host).commit()
        return PrintPhotos.printSheetForOnePhoto()
    }

    @Test
    fun twoCopiesSentFromThePrintSheetComeOutOfTheBox() {
        WcmBox(tmp.root).use { box ->
            val app = RuntimeEnvironment.getApplication()
            val (phone, store) = printSheetThrough(box)
            phone.until("the box's printer and the prepared photo") { has("print.preview") && !has("print.reason") }
            // The plus button raises copies to the 2 that the record must show. The wait ends on
            // the first log entry whose outcome is no longer UNKNOWN.
            phone.tap("print.copies.more").tap("print.go")
                .until("the print's outcome", 30) { store.printBox.log.any { it.outcome != PrintOutcome.UNKNOWN } }

            val record = store.printBox.log.single()
            assertEquals(PrintOutcome.PRINTED to 2, record.outcome to record.copies)
            assertEquals(38, box.sheets)
            // The landscape photo went out turned onto the box's portrait 4x6.
            val sent = ImageIO.read(box.received.single())
            assertEquals(1240 to 1844, sent.width to sent.height)
            // The outcome is also read back from print-log.json through PrintRecord.from, so the
            // file on disk is checked, not only the in-memory log.
            assertEquals(PrintOutcome.PRINTED, PrintRecord.from(org.json.JSONArray(File(app.filesDir, "print-log.json").readText()).getJSONObject(0))?.outcome)
        }
    }

    @Test
    fun aPrinterUnpluggedFromTheBoxIsReportedMissing() {
        WcmBox(tmp.root).use { box ->
            val (phone, store) = printSheetThrough(box)
            phone.until("the box's printer") { store.printBox.device != null }
            // The printer is taken off the running box only after the app has seen a device, so
            // the alert has to come from a change the app detects while running.
            box.printerAttached = false
            phone.until("the missing printer") { store.printBox.activeAlerts == setOf(PrintLifecycle.Alert.NO_PRINTER_ATTACHED) }
        }
    }
}
