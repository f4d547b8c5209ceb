/*
 * Covers sign-in and the screens around it in Robolectric. Each test starts a LabServer from an
 * accounts.json written to a temporary folder. serve writes one login, whose accounts list the
 * test passes in, and one device with key K1. phone then points the preferences, and optionally
 * the keyring, at that server and composes a screen, with store assigned during composition. Later
 * tests fake the MediaStore output stream and the network state through Robolectric shadows, and
 * the last test runs MainActivity through pause, stop and start to follow the session-open flag.
 */
package com.soltelix.labscapture

import android.content.ContentUris
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import labserver.LabServer
import labserver.LabStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Sign-in, the device key, the event home and the settings sheet, against the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Nullable, so stop() can skip the tests that never start a server, such as the settings and
     * lifecycle tests.
     */
    private var server: LabServer? = null
    private lateinit var store: AppStore
    private val app get() = RuntimeEnvironment.getApplication()

    /** A server whose accounts.json has Ana's login with [accounts] and the phone "Front desk" in t2. */
    private fun serve(accounts: String): LabServer {
        val dir = tmp.newFolder()
        File(dir, "accounts.json").writeText(
            """{"logins": [{"email": "ana@lab.test", "password": "secret", "accounts": [$accounts]}],
                "devices": [{"id": "d1", "key": "K1", "tenant_id": "t2", "label": "Front desk", "event_name": "Gala"}]}""",
        )
        // also keeps the started server, so stop() shuts it down after the test.
        return LabServer(LabStore(dir), emptyList()).start().also { server = it }
    }

    /** The phone pointed at [lab], holding [key] for it (as pairing leaves it), showing [screen]. */
    private fun phone(lab: LabServer, key: String?, screen: @Composable (AppStore) -> Unit = { ConnectScreen(it) }): Phone {
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
        // When key is null nothing is saved and the phone holds no key, which is the state the
        // refusal test needs.
        key?.let { DeviceKeyring.save(app, DeviceKeyring.with(it, lab.url, emptyMap())) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SMPLabsTheme { store = viewModel(); screen(store) } }
        return Phone(activity)
    }

    /** The server's event Gala, opened on this phone. */
    private fun Phone.gala(lab: LabServer): Phone {
        // Through also, the same JSON both seeds the server's event and is parsed into the
        // EventDto that begins on the phone.
        store.beginNow(EventDto.fromJson(JSONObject().put("id", "ev1").put("name", "Gala").also(lab.store::putEvent)))
        return until("the open event") { store.isConfigured() }
    }


    /**
     * Fills in both sign-in fields and submits. The default password matches the one serve writes
     * to accounts.json.
     */
    private fun Phone.signIn(password: String = "secret") =
        type("signin.email", "ana@lab.test").type("signin.password", password).tap("signin.submit")

    @After
    fun stop() {
        server?.stop()
    }

    @Test
    fun signingInOpensTheEventHomeAndANewEventStartsASession() {
        val lab = serve("""{"tenant_id": "t2", "name": "Beach Club", "yours": true}""")
        val phone = phone(lab, "K1").signIn()
            .until("event home and the device's name") { shows("Account: Beach Club") && store.rename.label == "Front desk" }
        phone.type("connect.new.name", "Summer Gala").type("connect.new.client", "Acme").tap("connect.new.create")
            .until("an open event") { store.isConfigured() }
        val event = checkNotNull(store.event)
        assertEquals("Acme", lab.store.events.getValue(event.id).getString("client_name"))
        // The server must hold a session tied to the new event and carrying the device's label.
        assertTrue(lab.store.sessions.values.any { it.eventId == event.id && it.deviceLabel == "Front desk" })
    }

    @Test
    fun aLoginWithSeveralAccountsSignsInToTheOneChosen() {
        val lab = serve(
            """{"tenant_id": "t1", "name": "Studio Uno", "yours": true}, {"tenant_id": "t2", "name": "Beach Club", "yours": false}""",
        )
        val phone = phone(lab, "K1").signIn().until("the chooser") { shows("Choose an account") }
        // The chooser has to show the GUEST pill's word; of the two accounts, only t2 has yours
        // set to false.
        assertTrue(phone.shows(ChooserPills.Pill.GUEST.word))
        phone.tap("signin.chooser.t2").tap("signin.chooser.continue").until("event home") { shows("Account: Beach Club") }
        // Choosing t2 through its tag sets the signed-in workspace to that tenant id.
        assertEquals("t2", store.signedInWorkspaceId)
    }

    @Test
    fun theServersRefusalsAreShown() {
        val lab = serve("""{"tenant_id": "t2", "name": "Beach Club", "yours": true}""")
        // No key held: a wrong password gets the server's word; the right one signs in, but the
        // server has no licence left for another phone.
        val phone = phone(lab, null).signIn("wrong").until("the refusal") { shows("Wrong email or password.") }
        phone.signIn().until("the enrolment answer") { shows("No licences are left") }
        // The refusal lists the existing device by its label and event name, as written in
        // accounts.json.
        assertTrue(phone.shows("Front desk (Gala)"))
        // A refused enrolment leaves no client on the store.
        assertNull(store.client)
    }

    @Test
    fun aSettingIsKeptAndTheLastSourceStaysOn() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SMPLabsTheme { store = viewModel(); ConnectSettingsSheet(store, onDismiss = {}) } }
        val phone = Phone(activity).tap("settings.page.during").tap("settings.keepScreenOn")
        // A fresh AppStore reads the saved preferences, so false here shows the toggle was stored,
        // not just held in memory.
        assertFalse(AppStore(app).keepScreenOn)

        // The second tap tries to switch tethered off as well; the message and the enabled list
        // below show it stays on as the only source.
        phone.tap("settings.back").tap("settings.page.sources").tap("settings.source.phone").tap("settings.source.tethered")
        assertTrue(phone.shows("Tethered camera is the only capture source switched on."))
        assertEquals(listOf(CaptureSource.TETHERED), store.enabledSources)
    }

    @Test
    fun withSaveToPhoneOnAPhoneShutterShotIsCopiedToThePhonesLibrary() {
        val lab = serve("""{"tenant_id": "t2", "name": "Beach Club", "yours": true}""")
        val phone = phone(lab, "K1") { ConnectSettingsSheet(it, onDismiss = {}) }.gala(lab)
        phone.tap("settings.page.during").tap("settings.saveToPhone")
        // The library's first new entry, as MediaStore would give it.
        val library = ByteArrayOutputStream()
        // The stream is registered for the URI with id 1, so the bytes of the first image inserted
        // into the library land in library.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), library)
        store.handleCaptured(JPEG + byteArrayOf(0), "card.jpg") // a Wi-Fi card's shot is not copied
        // Only the shot handed on inside PhoneShutterTap.during counts as a phone shutter shot, so
        // only IMG_1.jpg should be copied to the library.
        PhoneShutterTap.during(System.currentTimeMillis()) { store.handleCaptured(JPEG, "IMG_1.jpg") }
        // Both shots reach the server, but the library must hold exactly JPEG's size in bytes,
        // meaning one copy.
        phone.until("the library copy") { lab.store.photos.size == 2 && library.size() == JPEG.size }
        assertArrayEquals(JPEG, library.toByteArray())
        val copy = shadowOf(app.contentResolver).insertStatements.single().contentValues
        // The copy's display name starts with the fixed prefix followed by the event's name.
        assertTrue(copy.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("SMP Labs - Gala - "))
        assertEquals(SaveToPhone.RELATIVE_DIR, copy.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
    }

    @Test
    fun uploadsStuckOnWeakWiFiOfferCellularAndYesTurnsItOn() {
        val lab = serve("""{"tenant_id": "t2", "name": "Beach Club", "yours": true}""")
        // The server's disk fails: every upload is a 500. The phone is on Wi-Fi, with cellular data there too.
        File(lab.store.dir, "photos").apply { deleteRecursively(); writeText("not a folder") }
        val cm = checkNotNull(app.getSystemService(ConnectivityManager::class.java))
        // The first network is treated as cellular and the second as Wi-Fi. The shadow calls below
        // give the first one cellular transport with internet and make Wi-Fi the active network.
        val (cellular, wifi) = cm.allNetworks
        shadowOf(cm).setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi))
        val phone = phone(lab, "K1") { CaptureFlow(it) }.gala(lab)
        store.handleCaptured(JPEG, "IMG_1.jpg")
        phone.until("the cellular question") { shows(CellularCopy.BANNER_WEAK) }
        phone.tap("capture.cellularBanner.yes")
        // Answering yes turns cellular on, and the banner goes away.
        assertTrue(store.cellular.active && !phone.shows(CellularCopy.BANNER_WEAK))
    }

    @Test
    fun goingToTheBackgroundClosesTheSessionSoTheNextStartReportsNoCrash() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone(main.get()).settle()
        // The flags are taken once at launch; OPEN_KEY is checked after pause and stop, then again
        // after start.
        val flags = checkNotNull(SessionTail.processFlags())
        main.pause().stop()
        // The flag is cleared on stop and set again on start, so only a session that never reached
        // stop stays marked open.
        assertFalse(flags.bool(SessionTail.OPEN_KEY))
        main.start()
        assertTrue(flags.bool(SessionTail.OPEN_KEY))
    }

    private companion object {
        /**
         * One 320x240 JPEG shared by every test. Appending a single byte gives card.jpg different
         * bytes and a different size.
         */
        val JPEG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
