package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import devices.DnpPrinter
import devices.DnpPrinterConnection
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        app.getSharedPreferences("smplabs", 0).edit().putBoolean("printingEnabled", true).putString("printMethod", "USB").commit()
        val printer = DnpPrinter(tmp.root).apply { plugIn(app) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var store: AppStore
        activity.setContent { store = viewModel() }
        val phone = Phone(activity).settle()
        store.launchOwned { store.roll.add("op1", PrintPhotos.jpeg(1600, 1200), "IMG_1.JPG") }
        phone.until("the photo in the roll") { store.roll.rawData("op1") != null }

        activity.setContent { SMPLabsTheme { PrintSheet(store.printBox, listOf(PrintBox.Request("op1", "IMG_1.JPG")), onDismiss = {}) } }
        phone.until("a ready printer and the prepared photo") { store.usbPrintBox.canPrint && has("usbprint.preview") }
        phone.tap("usbprint.go").until("the print's outcome", 40) { store.usbPrintBox.log.isNotEmpty() }

        assertEquals(PrintOutcome.PRINTED, store.usbPrintBox.log.single().outcome)
        assertEquals(199, printer.printsLeft)
        // Three planes of 1408 x 1836 behind their 1088-byte headers, and the job's settings.
        assertEquals(3 * (32 + 1088 + 1408 * 1836) + 4 * (32 + 8) + 32, printer.jobs.single().length().toInt())
    }
}
