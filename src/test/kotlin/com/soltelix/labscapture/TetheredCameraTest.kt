package com.soltelix.labscapture

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import devices.UsbCamera
import devices.UsbCameraConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbCameraConnection::class])
class TetheredCameraTest {
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("still waiting for $what")
    }

    private fun jpeg(seed: Int) = ByteArray(20_000) { (it * seed).toByte() }.also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte() }

    @Test
    fun aShotArrivesLiveAndThePhotoAlreadyOnTheCardIsOfferedThenImported() {
        val app = RuntimeEnvironment.getApplication()
        val camera = UsbCamera()
        camera.putOnCard("DSC_0001.JPG", jpeg(1), takenAt = System.currentTimeMillis() - 86_400_000L)
        camera.plugIn(app)
        val tether = TetheredCamera(app)
        val arrived = ArrayList<Pair<String, ByteArray>>()
        tether.onPhoto = { bytes, name -> arrived += name to bytes }
        tether.currentEventId = "event-1"
        tether.watchBus()
        tether.start()
        waitFor("the camera") { tether.connectedCameraName != null && tether.missedShots != null }
        assertEquals("Z 6", tether.connectedCameraName)
        assertEquals(1, tether.missedShots?.count)

        val shot = jpeg(2)
        camera.shoot("DSC_0002.JPG", shot)
        waitFor("the shot") { arrived.isNotEmpty() }
        assertEquals("DSC_0002.JPG", arrived[0].first)
        assertArrayEquals(shot, arrived[0].second)

        tether.importMissedShots()
        waitFor("the photo from the card") { arrived.size == 2 }
        assertEquals("DSC_0001.JPG", arrived[1].first)
        assertNull(tether.missedShots)
        assertEquals(2, tether.importedCount)
        tether.stop()
    }

    @Test
    fun theChecklistReadsTheConnectedCameraAndItsCard() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        UsbCamera().plugIn(activity.application)
        val tether = TetheredCamera(activity.application)
        tether.watchBus()
        tether.start()
        waitFor("the camera's card") { tether.health.freeBytes != null }
        activity.setContent { PreflightScreen(AppStore(activity.application), tether) {} }
        val phone = Phone(activity)
        assertTrue(phone.texts().toString(), phone.shows("Camera connected"))
        assertTrue(phone.shows("Camera card: 93% free, room for about 9999 more photos"))
        tether.stop()
    }
}
