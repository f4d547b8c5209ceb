/*
 * Drives the print sheet through the phone script from PrintPhotos, with a DnpPrinter plugged in
 * through the DnpPrinterConnection shadow. The test checks that the sheet's print is logged as
 * PRINTED and that one job of the expected size reached the printer.
 */
package com.soltelix.labscapture

import devices.DnpPrinter
import devices.DnpPrinterConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The DNP printer on the phone's USB: a photo sent from the print sheet comes out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DnpPrinterConnection::class])
class UsbPrintTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aPhotoSentFromThePrintSheetIsPrintedOnTheUsbPrinter() {
        val app = RuntimeEnvironment.getApplication()
        // Turns on USB printing; commit writes it synchronously, before the sheet reads the
        // preferences.
        app.getSharedPreferences("smplabs", 0).edit().putBoolean("printingEnabled", true).putString("printMethod", "USB").commit()
        // Plugged in before the sheet is built.
        val printer = DnpPrinter(tmp.root).apply { plugIn(app) }
        val (phone, store) = PrintPhotos.printSheetForOnePhoto()
        // Waits until the store reports a printer able to print and the preview is on screen.
        phone.until("a ready printer and the prepared photo") { store.usbPrintBox.canPrint && has("usbprint.preview") }
        // After the tap, waits with a larger limit for the outcome to be logged.
        phone.tap("usbprint.go").until("the print's outcome", 40) { store.usbPrintBox.log.isNotEmpty() }

        assertEquals(PrintOutcome.PRINTED, store.usbPrintBox.log.single().outcome)
        assertEquals(199, printer.printsLeft)
        // Three planes of 1408 x 1836 behind their 1088-byte headers, and the job's settings.
        assertEquals(3 * (32 + 1088 + 1408 * 1836) + 4 * (32 + 8) + 32, printer.jobs.single().length().toInt())
    }
}
