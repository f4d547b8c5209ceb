/*
 * Runs the anasLab server against an AppStore living in a Robolectric activity and checks two
 * paths end to end. The first captures into a started group, has the server drop the photo's
 * group, recreates the activity and waits for the reconcile pass after resumeAfterForeground to
 * restore it. The second puts an overlay file in the server's data folder, uploads a photo, opens
 * it in the gallery and samples the centre pixel of the rendered screen. serve must run before
 * launch, since stop and the assertions read lab, and store is set only once launch's composition
 * has run.
 */
package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.math.abs
import labserver.LabServer
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode

/** What the stand-in lab server does for the app: the photo listing a reconcile pass reads, branded images. */
@RunWith(RobolectricTestRunner::class)
class ServerSideTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    /**
     * Assigned from inside the composition in launch, so it is a fresh AppStore each time a new
     * activity is built.
     */
    private lateinit var store: AppStore

    @After
    fun stop() = lab.stop()

    /** The server with event ev1 ([event] adds to it), Ana's account and the phone's key K1. */
    private fun serve(event: JSONObject = JSONObject()): File {
        // The returned data folder lets a test drop files, such as overlays, where the server
        // reads them.
        lab = anasLab(tmp.newFolder(), event, listOf("K1"))
        return lab.store.dir
    }

    private fun launch(screen: @Composable (AppStore) -> Unit = {}): Pair<ActivityController<ComponentActivity>, Phone> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent { SMPLabsTheme { store = viewModel(); screen(store) } }
        // Settling first lets the composition run, so store is set by the time the caller uses it.
        return controller to Phone(controller.get()).settle()
    }

    @Test
    fun aPhotoTheLabMovedOutOfItsGroupIsPutBackByTheReconcilePassAfterARestart() {
        serve(JSONObject().put("group_mode", true))
        val (first, phone) = launch()
        phone.openTheEvent(store)
        // The cast throws unless starting the group reports Done, which fails the test before any
        // photo is taken.
        val group = checkNotNull((GroupBandActions.startTapped(store.groups, System.currentTimeMillis()) as GroupStartOutcome.Done).started)
        PhoneShutterTap.during(System.currentTimeMillis()) { store.handleCaptured(jpeg(320, 240, 0), "IMG_1.jpg") }
        // Waits up to 20 checks 200 ms apart for the upload and for the group's opening to be
        // confirmed.
        phone.until("the photo in its group on the server", 20, Duration.ofMillis(200)) {
            lab.store.photos.isNotEmpty() && store.groups.records().single().openConfirmed
        }
        // The lab takes the photo out of its group; the app comes back later and reopens the event.
        val photo = lab.store.photos.values.single()
        // Clears the group while holding lab.store's lock, since the server may be reading photos
        // at the same time.
        synchronized(lab.store) { photo.groupId = null }
        // Destroying the activity discards its ViewModelStore, so the next launch gets a new
        // AppStore that must rebuild its state from what it saved.
        first.pause().stop().destroy()
        val (_, again) = launch()
        store.beginNow(checkNotNull(store.lastEvent))
        again.until("the open event", 20, Duration.ofMillis(200)) { store.isConfigured() }
        // This triggers the pass; the wait below expects exactly one photo fixed.
        store.resumeAfterForeground()
        again.until("the pass's outcome", 30, Duration.ofMillis(200)) { store.groups.fixupNotice == GroupReconcileWords.fixed(1) }
        assertEquals(group.id, photo.groupId)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theViewerShowsTheUploadedPhotoUnderTheEventsOverlayForItsShape() {
        val dir = serve()
        File(dir, "overlays").mkdirs()
        // A single-colour 600 by 400 overlay under the event's overlay name, so any overlay pixel
        // on screen has that one colour.
        File(dir, "overlays/ev1-overlay_3x2.jpg").writeBytes(jpeg(600, 400, 0x0DA6B5))
        val (_, phone) = launch { CaptureFlow(it) }
        store.beginNow(EventDto.fromJson(lab.store.events.getValue("ev1")))
        phone.until("the open event") { store.isConfigured() }
        store.handleCaptured(jpeg(400, 300, 0xC97B4A), "IMG_1.jpg")
        phone.until("the photo on the server") { store.queueState.serverPhotoIds.size == 1 }
        val serverId = store.queueState.serverPhotoIds.values.single()
        // Opening the item is what asks the server for the branded web image, and the wait holds
        // until it is cached.
        phone.tap("gallery.item.${store.roll.items.single().id}")
            .until("the branded image") { store.branded.cached(serverId, BrandedMedia.Size.WEB) != null }
        assertEquals(BrandedMedia.Served(true, "applied"), store.branded.served(serverId, BrandedMedia.Size.WEB))
        val screen = checkNotNull(phone.settle().activity.composeScene).render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
        val centre = screen.getRGB(screen.width / 2, screen.height / 2)
        // Each shift of 16, 8 and 0 isolates one colour channel, and every channel must lie within
        // 24 of the overlay's value. The tolerance absorbs JPEG drift on a flat fill.
        assertTrue("the overlay's teal over the photo's orange: %06x".format(centre and 0xFFFFFF),
            listOf(16, 8, 0).all { abs((centre shr it and 0xFF) - (0x0DA6B5 shr it and 0xFF)) < 24 })
    }

    /**
     * Encodes a solid-colour JPEG, which is lossy, so decoded pixels can differ slightly from rgb.
     */
    private fun jpeg(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
