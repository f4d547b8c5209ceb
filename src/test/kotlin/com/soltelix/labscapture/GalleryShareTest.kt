/*
 * Robolectric UI tests that start a local LabServer through anasLab, build the capture flow on a
 * fresh activity, take a shot with the shutter, wait until the server holds it, then open the
 * gallery and long-press the only roll item. One test shares that photo by phone number: a short
 * number must disable sending and queue nothing, and a full one must get a server share id whose
 * status reads "sent". The other stars the photo, destroys the activity, rebuilds the flow and
 * expects the star under both gallery scopes. start assigns lab and captureFlow assigns shown and
 * store, so the @After stop depends on start having run.
 */
package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Duration
import kotlinx.coroutines.runBlocking
import labserver.LabServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The gallery's long-press peek: a manual share to the stand-in lab server, and a star that outlives a restart. */
@RunWith(RobolectricTestRunner::class)
class GalleryShareTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Set only in start, which every test calls first.
     */
    private lateinit var lab: LabServer
    /**
     * Reassigned from inside the composition each time captureFlow composes, so after the restart
     * it points at the new activity's AppStore.
     */
    private lateinit var store: AppStore
    private lateinit var shown: ActivityController<ComponentActivity>

    @After
    fun stop() = lab.stop()

    /** The app's capture flow (it opens on the gallery), signed in to Ana's account with the server's event Gala open. */
    private fun captureFlow(): Phone {
        shown = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // viewModel() is scoped to this activity, so a rebuilt activity gets a fresh AppStore
        // rather than the destroyed one's.
        shown.get().setContent { SMPLabsTheme { store = viewModel(); CaptureFlow(store) } }
        // settle runs the first composition so that store is assigned before openTheEvent reads
        // it.
        return Phone(shown.get()).settle().openTheEvent(store)
    }

    /** A shot from the phone's shutter, on the server, long-pressed in the gallery. */
    private fun start(): Pair<Phone, RollItem> {
        // Must run before captureFlow: anasLab writes the server URL and device key that the new
        // AppStore picks up.
        lab = anasLab(tmp.newFolder())
        // Polls for up to 20 seconds, moving the main looper 200 ms per turn, until the queue
        // reports exactly one server photo id.
        val phone = captureFlow().tap("capture.fab.takePhotos").tap("camera.shutter")
            .until("the shot on the server", 20, Duration.ofMillis(200)) { store.queueState.serverPhotoIds.size == 1 }
        // single() throws unless the roll holds exactly one item, so the long-pressed tile and the
        // returned item are the same shot.
        return phone.tap("camera.gallery").longPress("gallery.item.${store.roll.items.single().id}") to store.roll.items.single()
    }

    private fun Phone.longPress(tag: String): Phone {
        // Takes the last node carrying the tag and calls its long-click action directly; a node
        // without that action makes the lookup throw.
        nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == tag }.config[SemanticsActions.OnLongClick].action!!.invoke()
        return settle()
    }

    @Test
    fun sharingAPhotoManuallyFromThePeekRefusesABadNumberAndQueuesAGoodOneToTheServer() {
        val (phone, _) = start()
        // A three-digit number is too short, so the contact hint must appear.
        phone.tap(TomorrowGalleryCopy.SHARE).type("share.field", "555").tap("share.asked")
            .until("the hint on the number") { has("share.contactProblem") }
        // The Disabled property is present only when the send button is disabled.
        assertTrue(phone.nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == "share.send" }
            .config.getOrNull(SemanticsProperties.Disabled) != null)
        phone.tap("share.send")
        assertTrue("nothing is queued for a bad number", store.queue.manualShares.records.value.isEmpty())

        phone.type("share.field", "(212) 555-0100").tap("share.send")
            .until("the server's share", 20, Duration.ofMillis(200)) { store.queue.manualShares.records.value.single().shareId != null }
        val record = store.queue.manualShares.records.value.single()
        assertEquals(listOf("ev1", 1), listOf(record.eventId, record.photoCount))
        val onServer = runBlocking { checkNotNull(store.client).shareStatus(checkNotNull(record.shareId)) }
        // The cast throws if the server answers with anything other than a Status.
        assertEquals("sent", (onServer as ManualShareFetch.Status).status.state)
    }

    @Test
    fun aPhotoStarredInTheGalleryKeepsItsStarOnTheMineTabAfterARestart() {
        val (phone, item) = start()
        phone.tap("tomorrow.peek.highlight")
            .until("the server's star", 20, Duration.ofMillis(200)) { store.highlightState(item.id, null, null) == HighlightState.Confirmed(true) }
        // Destroying the activity discards its AppStore; the star must then come back from stored
        // or server state.
        shown.destroy()
        val again = captureFlow().until("the event's photos", 20, Duration.ofMillis(200)) { has("tomorrow.gallery.scope.everyone") }
            .tap("tomorrow.gallery.scope.everyone")
            .until("the star under Everyone", 20, Duration.ofMillis(200)) { starred() }
        assertTrue("Mine shows the star too", again.tap("tomorrow.gallery.scope.mine").starred())
    }

    /**
     * Matches any node whose content description contains "Highlighted".
     */
    private fun Phone.starred() = nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains("Highlighted") }
}
