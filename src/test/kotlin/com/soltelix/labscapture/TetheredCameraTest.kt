/*
 * Drives TetheredCamera against a simulated UsbCamera, with UsbCameraConnection shadowed through
 * Robolectric. waitFor idles the main looper between polls because the tether reports back through
 * it. Tests plug the camera in before starting the tether, then shoot or fill the card and watch
 * onPhoto, the missed-shot offer and import counters. Two tests also open an event on anasLab and
 * follow the PTP session recording from its .jsonl file to the server's diagnostics.
 */
package com.soltelix.labscapture

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import devices.UsbCamera
import devices.UsbCameraConnection
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbCameraConnection::class])
class TetheredCameraTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Polls up to 400 times, 50 ms apart, which is about 20 seconds, then fails with what was
     * awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("still waiting for $what")
    }

    /**
     * 20,000 bytes starting with the JPEG marker. The seed varies the contents so different shots
     * can be told apart byte for byte.
     */
    private fun jpeg(seed: Int) = ByteArray(20_000) { (it * seed).toByte() }.also { it[0] = 0xFF.toByte(); it[1] = 0xD8.toByte() }

    /** [camera] on the phone's USB port and a tether for event-1 watching it; each photo's name and bytes go to [arrived]. */
    private fun tetherFor(camera: UsbCamera, arrived: MutableList<Pair<String, ByteArray>>): TetheredCamera {
        // Callback and event id are set before watchBus and start, so no early photo can be
        // missed.
        val app = RuntimeEnvironment.getApplication()
        camera.plugIn(app)
        return TetheredCamera(app).apply {
            onPhoto = { bytes, name -> arrived += name to bytes }
            currentEventId = "event-1"
            watchBus()
            start()
        }
    }

    @Test
    fun aShotArrivesLiveAndThePhotoAlreadyOnTheCardIsOfferedThenImported() {
        val camera = UsbCamera()
        // Taken a day before (86,400,000 ms), so it counts as already on the card rather than as a
        // new shot.
        camera.putOnCard("DSC_0001.JPG", jpeg(1), takenAt = System.currentTimeMillis() - 86_400_000L)
        val arrived = ArrayList<Pair<String, ByteArray>>()
        val tether = tetherFor(camera, arrived)
        waitFor("the camera") { tether.connectedCameraName != null && tether.missedShots != null }
        assertEquals("Z 6", tether.connectedCameraName)
        // The only missed shot is the older card photo.
        assertEquals(1, tether.missedShots?.count)

        val shot = jpeg(2)
        camera.shoot("DSC_0002.JPG", shot)
        waitFor("the shot") { arrived.isNotEmpty() }
        assertEquals("DSC_0002.JPG", arrived[0].first)
        assertArrayEquals(shot, arrived[0].second)

        // Importing the offer brings in the card photo, clears the offer and counts it together
        // with the live shot.
        tether.importMissedShots()
        waitFor("the photo from the card") { arrived.size == 2 }
        assertEquals("DSC_0001.JPG", arrived[1].first)
        assertNull(tether.missedShots)
        assertEquals(2, tether.importedCount)
        tether.stop()
    }

    @Test
    fun aCardPhotoImportedFromTheMenuIsNotOfferedOrImportedAgain() {
        val camera = UsbCamera()
        camera.putOnCard("DSCF0990.JPG", jpeg(3), takenAt = System.currentTimeMillis() - 86_400_000L)
        val arrived = ArrayList<Pair<String, ByteArray>>()
        val tether = tetherFor(camera, arrived)
        waitFor("the offer") { tether.missedShots != null }
        // The import is done from the menu over the whole card, not through the missed-shot offer.
        tether.importExistingContents(Ptp.ImportWindow.FullCard)
        waitFor("the import") { tether.lastImportSummary != null }
        assertEquals(listOf("DSCF0990.JPG"), arrived.map { it.first })
        assertNull(tether.missedShots)
        // Asking for the offer's import again must not deliver the same photo a second time.
        tether.importMissedShots()
        waitFor("the notice's import") { tether.importProgressText == null }
        assertEquals(1, arrived.size)
        tether.stop()
    }

    /** On a tester build a Nikon's session is recorded on its own and its transcript reaches the lab. */
    @Test
    fun aBodyThatRecordsOnItsOwnEndsInATranscriptOnTheLabServer() {
        val app = RuntimeEnvironment.getApplication()
        val lab = anasLab(tmp.newFolder())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var store: AppStore
        activity.setContent { SMPLabsTheme { store = viewModel() } }
        val phone = Phone(activity).openTheEvent(store)

        // This tether has no photo callback or event id, since the test only needs the session to
        // be recorded.
        UsbCamera().plugIn(app)
        val tether = TetheredCamera(app)
        tether.watchBus()
        tether.start()
        waitFor("the camera") { tether.connectedCameraName != null }
        tether.stop()
        // The next heartbeat carries it.
        phone.until("the transcript", 20, Duration.ofSeconds(5)) { lab.store.diagnostics.any { it.getString("kind") == "ptp_transcript" } }
        val sent = lab.store.diagnostics.single { it.getString("kind") == "ptp_transcript" }
        // The transcript is tagged with the event opened through openTheEvent.
        assertEquals("ev1", sent.getString("event_id"))
        assertTrue(sent.getJSONObject("payload").getJSONArray("lines").toString().contains("OpenSession"))
        // Once sent, the recording file is renamed with an -auto-sent.jsonl ending.
        phone.until("the file marked sent") { PtpRecorder.recordings(app).single().name.endsWith("-auto-sent.jsonl") }
        lab.stop()
    }

    /** Leaving the event with the tethered camera as the source lets go of the camera: its session ends. */
    @Test
    fun leavingTheEventEndsTheTetheredCamerasSession() {
        val app = RuntimeEnvironment.getApplication()
        val lab = anasLab(tmp.newFolder())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var store: AppStore
        // CaptureFlow is only shown after the store is configured, so the source tap can only
        // happen inside the open event.
        activity.setContent { SMPLabsTheme { store = viewModel(); if (store.isConfigured()) CaptureFlow(store) } }
        UsbCamera().plugIn(app)
        val phone = Phone(activity).openTheEvent(store).tap("tether.source.TETHERED")
            .until("the camera's session") { PtpRecorder.recordings(app).any { it.name.endsWith("-auto.jsonl") } }
        store.endEvent()
        // After leaving the event, no recording with the open ending may remain.
        phone.until("the session's end") { PtpRecorder.recordings(app).none { it.name.endsWith("-auto.jsonl") } }
        lab.stop()
    }

    @Test
    fun theChecklistReadsTheConnectedCameraAndItsCard() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        UsbCamera().plugIn(activity.application)
        val tether = TetheredCamera(activity.application)
        tether.watchBus()
        tether.start()
        // The checklist is rendered only after the card's free space is known, so its text is
        // final at first composition.
        waitFor("the camera's card") { tether.health.freeBytes != null }
        activity.setContent { PreflightScreen(AppStore(activity.application), tether) {} }
        val phone = Phone(activity)
        assertTrue(phone.texts().toString(), phone.shows("Camera connected"))
        // The expected figures are whatever the simulated camera reports for its card.
        assertTrue(phone.shows("Camera card: 93% free, room for about 9999 more photos"))
        tether.stop()
    }
}
