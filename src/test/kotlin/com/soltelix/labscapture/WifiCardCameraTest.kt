/*
 * Serves a WifiCard through the WifiCardNetwork shadow and points the app's cardHost preference at
 * it. WifiCardCamera first finds the card's existing JPEG and asks whether to import it. After the
 * choice is declined, only a JPEG added later reaches onPhoto.
 */
package com.soltelix.labscapture

import devices.WifiCard
import devices.WifiCardNetwork
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WifiCardNetwork::class])
class WifiCardCameraTest {
    @Test
    fun afterChoosingNewPhotosOnlyTheCardsNextJpegIsTheFirstToArrive() {
        WifiCard().use { card ->
            val app = RuntimeEnvironment.getApplication()
            // Set before WifiCardCamera is built, so the camera finds the card's host.
            app.getSharedPreferences("smplabs", 0).edit().putString("cardHost", card.host).commit()
            // A photo already on the card before start, which becomes existingCount 1.
            card.put("IMG_0001.JPG", byteArrayOf(1, 2, 3))
            card.join(app)
            val camera = WifiCardCamera(app)
            val arrived = LinkedBlockingQueue<Pair<String, ByteArray>>()
            camera.onPhoto = { bytes, name -> arrived.put(name to bytes) }
            camera.start()
            // Polls for up to 200 × 50 ms, 10 s; if the state never arrives, the cast below fails.
            repeat(200) { if (camera.state !is WifiCardCamera.State.AwaitingImportChoice) Thread.sleep(50) }
            assertEquals(1, (camera.state as WifiCardCamera.State.AwaitingImportChoice).existingCount)

            // Declining the import skips IMG_0001, so the next photo to arrive must be the new
            // one.
            camera.resolveImportChoice(false)
            val shot = ByteArray(5000) { it.toByte() }
            card.put("IMG_0002.JPG", shot)
            // Waits up to 20 s; a null result fails the test at the !!.
            val (name, bytes) = arrived.poll(20, TimeUnit.SECONDS)!!
            camera.stop()
            assertEquals("IMG_0002.JPG", name)
            assertArrayEquals(shot, bytes)
        }
    }
}
