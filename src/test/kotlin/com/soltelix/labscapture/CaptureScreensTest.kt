/*
 * Exercises the capture screens in Robolectric against a local LabServer that holds one live event
 * and its portrait overlay image, with the phone's preferences and DeviceKeyring pointed at that
 * server. Each UI test composes its screen through open, which also begins the event on the
 * AppStore and waits until it is configured. twoShotsSent feeds two generated JPEGs through
 * handleCaptured and waits until both have server ids. The last two tests call plain helpers
 * directly: Letterbox, ContactInput, PhotoDelivery and EventGalleryCache.
 */
package com.soltelix.labscapture

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import labserver.LabServer
import labserver.LabStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The phone camera, the gallery and the photo viewer, with an open event on the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class CaptureScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    private lateinit var store: AppStore
    /**
     * A fixed id, so the overlay file and the gallery cache entries can be named from it.
     */
    private val eventId = "6f1c2a9e-3b1d-4c55-9a0e-2d7b8c9e0f11"

    /** The server with the event (and its portrait overlay), the phone holding its key, [screen] on show. */
    private fun open(screen: @Composable (AppStore) -> Unit): Phone {
        val dir = tmp.newFolder()
        // The server is created with key K1, the same key that is saved to the keyring below.
        lab = LabServer(LabStore(dir), listOf("K1")).start()
        lab.store.putEvent(JSONObject().put("id", eventId).put("name", "Gala").put("client_name", "Acme")
            .put("first_day", "2026-06-01").put("last_day", "2026-06-01").put("is_live", true)
            .put("folders_enabled", false).put("folders", JSONArray()))
        File(dir, "overlays").mkdirs()
        // The overlay file takes its name from the event id and is 300x450, which is portrait. The
        // camera test waits for it to appear as camera.overlay.
        File(dir, "overlays/$eventId-overlay_2x3.jpg").writeBytes(jpeg(300, 450, 0x0DA6B5))
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
        DeviceKeyring.save(app, DeviceKeyring.with("K1", lab.url, emptyMap()))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // store is assigned by viewModel() during composition, so it can only be used after
        // settle() below has run a compose pass.
        activity.setContent { SMPLabsTheme { store = viewModel(); screen(store) } }
        val phone = Phone(activity).settle()
        // beginNow relies on store, so it has to come after the settle above.
        store.beginNow(EventDto.fromJson(lab.store.events.getValue(eventId)))
        return phone.until("an open event") { store.isConfigured() }
    }



    /**
     * Draws a solid-colour JPEG of the given size with AWT and ImageIO, so the tests get real,
     * decodable image bytes.
     */
    private fun jpeg(width: Int, height: Int, rgb: Int): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Two shots kept and uploaded, as the camera's onCaptured hands them to the store. */
    private fun Phone.twoShotsSent(): Phone {
        // The two shots use different colours, so their bytes differ.
        store.handleCaptured(jpeg(400, 300, 0xC97B4A), "a.jpg")
        store.handleCaptured(jpeg(400, 300, 0x5FA8D3), "b.jpg")
        return until("both shots on the server") { store.queueState.serverPhotoIds.size == 2 }
    }

    @After
    fun stop() {
        // The guard skips stopping the server when a test failed before open assigned lab.
        if (::lab.isInitialized) lab.stop()
    }

    @Test
    fun aShutterTapHandsARealJpegToTheRollAndTheServerUnderTheEventsOverlay() {
        // A thread-safe list, because the capture callback may add to it while the test thread
        // reads it.
        val shots = CopyOnWriteArrayList<Pair<ByteArray, Long?>>()
        val phone = open { store ->
            val overlay = remember { LiveOverlay() }
            // Keyed on the event id, so the overlay loads again whenever the open event changes.
            LaunchedEffect(store.event?.id) { overlay.load(this, store.client, store.event?.id, null) }
            CameraScreen(null, {}, { bytes, name ->
                shots += bytes to PhoneShutterTap.atMillis()
                store.handleCaptured(bytes, name)
            }, overlay)
        }
        phone.until("the event's overlay over the frame") { has("camera.overlay") }
        phone.tap("camera.shutter").until("the shot on the server") { store.queueState.serverPhotoIds.size == 1 }
        val (jpeg, tapAt) = shots.single()
        // The JPEG that the camera hands on is decoded to check its width, which shows real image
        // bytes came through.
        assertEquals(1200, ImageIO.read(jpeg.inputStream()).width)
        assertNotNull("the tap instant is stamped while the shot is handed on", tapAt)
        // The roll item's name has to equal the fileName the server stored, which ties the local
        // roll entry to its upload.
        assertEquals(store.roll.items.single().name, lab.store.photos.values.single().fileName)
    }

    @Test
    fun theGalleryShowsThePhonesPhotosOpensOneAndShowsTheEventsPhotosUnderEveryone() {
        var opened: RollItem? = null
        // The gallery's item callback records the tapped item, so the test can compare it with the
        // roll entry.
        val phone = open { store -> GalleryScreen(store, { opened = it }, {}, {}, {}, { _, _ -> }, null, true) }.twoShotsSent()
        val first = store.roll.items.last()
        assertTrue(store.roll.items.all { phone.has("gallery.item.${it.id}") })
        phone.tap("gallery.item.${first.id}")
        assertEquals(first, opened)
        // Switching the scope to everyone has to show a gallery.photo tag for every photo the
        // server holds.
        phone.tap("tomorrow.gallery.scope.everyone")
            .until("the event's photos from the server") { lab.store.photos.keys.all { has("gallery.photo.$it") } }
    }

    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun aTapOnAPersonAndAnEmailSpotThemOnTheServerAndTheServerSaysHowTheImageIsServed() {
        val phone = open { store ->
            val item = store.roll.items.firstOrNull() ?: return@open
            val serverId = store.queueState.serverPhotoIds[item.id]
            // The branded web image is fetched once, as soon as the shot's server id is known.
            if (serverId != null) LaunchedEffect(serverId) { store.branded.fetch(serverId, BrandedMedia.Size.WEB) }
            store.branded.tick
            SpotScreen(
                Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888),
                { destination, x, y -> store.spot(item.id, destination, x, y); true },
                {}, item.spots, null, null,
                BrandedMedia.plainNotice(serverId?.let { store.branded.served(it, BrandedMedia.Size.WEB) }),
            )
        }.twoShotsSent()
        val serverId = store.queueState.serverPhotoIds.getValue(store.roll.items.first().id)
        phone.until("the server's word on branding") { store.branded.served(serverId, BrandedMedia.Size.WEB) != null }
        // The server's answer says the branded web image is not served, with the reason unusable.
        assertEquals(BrandedMedia.Served(false, "unusable"), store.branded.served(serverId, BrandedMedia.Size.WEB))
        val scene = checkNotNull(phone.activity.composeScene)
        val screen = phone.activity.resources.displayMetrics
        // A press and a release at the screen's centre; the assertions below expect this tap to
        // land at 0.5, 0.5 of the photo.
        val centre = Offset(screen.widthPixels / 2f, screen.heightPixels / 2f)
        scene.sendPointerEvent(PointerEventType.Press, centre, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Release, centre, type = PointerType.Touch)
        // The contact is typed in mixed case. The server keeps it exactly as typed, while the
        // screen shows the lower-cased stored form.
        phone.settle().type("spot.destination", "Ana@Example.COM").tap("spot.submit")
            .until("the spot on the server") { lab.store.spots.isNotEmpty() }
        val spot = lab.store.spots.single()
        assertEquals("Ana@Example.COM", spot.destination)
        assertTrue("the spotted line shows the address in its stored form", phone.shows("ana@example.com"))
        assertEquals(serverId, spot.photoId)
        // The 0.01 tolerance allows for rounding in the pixel-to-fraction conversion.
        assertEquals(0.5, spot.x, 0.01)
        assertEquals(0.5, spot.y, 0.01)
    }

    @Test
    fun aTapIsReadAsAFractionOfTheLetterboxedPhotoAndAContactInOneStoredForm() {
        // A 4:3 photo in a 1000x1000 box sits from y=125 to y=875.
        val photo = PhotoSize(400f, 300f)
        val box = PhotoSize(1000f, 1000f)
        // Worked example: the photo is scaled by 2.5 to 1000x750, with a 125 offset at top and
        // bottom. x is 250/1000 = 0.25 and y is (500-125)/750 = 0.5.
        assertEquals(0.25f to 0.5f, Letterbox.normalize(250f, 500f, photo, box))
        // y = 100 lies above the photo's top edge at 125, so the result is null.
        assertNull("a tap on the bars misses the photo", Letterbox.normalize(500f, 100f, photo, box))
        assertEquals("ana@example.com", ContactInput.any("Ana@Example.com"))
        // A leading +1 is dropped and the remaining ten digits are formatted as (415) 555-0123.
        assertEquals("(415) 555-0123", ContactInput.any("+1 415 555 0123"))
        assertNull(ContactInput.any("call me"))
    }

    @Test
    fun aPhotosMarkFollowsTheQueueAndTheEveryonePageIsKeptPerAccount() {
        val q = QueueSnapshot(pendingUploadIds = setOf("b"), serverPhotoIds = mapOf("c" to "s1"), currentUploadId = "a", currentProgress = 0.4)
        // a is the upload in progress, so it shows its 0.4 progress. b is pending, so it is
        // Waiting, and c has a server id, so it is Sent.
        assertEquals(DeliveryState.Sending(0.4), PhotoDelivery.state("a", q, 600_000))
        assertEquals(DeliveryState.Waiting, PhotoDelivery.state("b", q, 600_000))
        assertEquals(DeliveryState.Sent, PhotoDelivery.state("c", q, 600_000))
        // d is in none of the queue's sets. It is Waiting when the third argument is 1_000 and
        // Stranded when it is 600_000, so the switch from Waiting to Stranded lies between those
        // two values.
        assertEquals("not yet handed to the queue", DeliveryState.Waiting, PhotoDelivery.state("d", q, 1_000))
        assertEquals(DeliveryState.Stranded, PhotoDelivery.state("d", q, 600_000))

        val cache = EventGalleryCache(tmp.newFolder())
        val page = EventGalleryPage(1, 0, listOf(EventPhoto(eventId, "2026-06-01T10:00:00Z", null, null, null, "Bo", false, 0,
            null, null, "api/media/x?size=thumb", "api/media/x?size=web")), null)
        // useAccount sets the cache's current account. After it switches to another account, even
        // a read for the first account's entry returns null.
        cache.useAccount("ana@lab.test")
        cache.write(eventId, "ana@lab.test", EventGalleryCache.Entry(page, "\"e1\"", 5))
        assertEquals(EventGalleryCache.Entry(page, "\"e1\"", 5), cache.read(eventId, "ana@lab.test"))
        cache.useAccount("bo@lab.test")
        assertNull("another account reads nothing of Ana's", cache.read(eventId, "ana@lab.test"))
        assertNull(cache.read(eventId, "bo@lab.test"))
    }
}
