package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.robolectric.Robolectric

/** Test photos and the print sheet for one photo, for the print tests. */
object PrintPhotos {
    /** A real JPEG of [width] x [height]: a red frame around a blue field. */
    fun jpeg(width: Int, height: Int): ByteArray {
        // TYPE_INT_RGB has no alpha channel, which the ImageIO JPEG writer needs to accept the
        // image.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.RED; fillRect(0, 0, width, height)
            // Multiplying before dividing keeps the field at 80%. For 1600 x 1200 it is 1280 x 960
            // from (160, 120), leaving a 160 px red band left and right and 120 px top and bottom.
            color = Color.BLUE; fillRect(width / 10, height / 10, width * 8 / 10, height * 8 / 10)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** The phone's AppStore with the 1600 x 1200 photo op1 (IMG_1.JPG) in its roll, and the print sheet open for it. */
    fun printSheetForOnePhoto(): Pair<Phone, AppStore> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var store: AppStore
        // The store exists only once this content composes, so it is read after settle(). The
        // later setContent keeps the same AppStore, because viewModel() belongs to the activity.
        activity.setContent { store = viewModel() }
        val phone = Phone(activity).settle()
        store.launchOwned { store.roll.add("op1", jpeg(1600, 1200), "IMG_1.JPG") }
        // The add runs in a coroutine, so wait until the bytes are in the roll before opening the
        // sheet.
        phone.until("the photo in the roll") { store.roll.rawData("op1") != null }
        activity.setContent { SMPLabsTheme { PrintSheet(store.printBox, listOf(PrintBox.Request("op1", "IMG_1.JPG")), onDismiss = {}) } }
        return phone to store
    }
}
