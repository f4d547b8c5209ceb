package com.soltelix.labscapture

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import labserver.LabServer
import labserver.LabStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J19: photo groups through AppStore, its queue and the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    private lateinit var store: AppStore
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = lab.stop()


    @Test
    fun aGroupsPhotosReachTheServerInItItsEndScreenShowsTheServersCodeAndTakesANumber() {
        val dir = tmp.newFolder()
        File(dir, "accounts.json").writeText(
            """{"logins": [{"email": "ana@lab.test", "password": "secret", "accounts": [{"tenant_id": "t2", "name": "Beach Club", "yours": true}]}],
                "devices": [{"id": "d1", "key": "K1", "tenant_id": "t2", "label": "Front desk"}]}""",
        )
        lab = LabServer(LabStore(dir), emptyList()).start()
        lab.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala").put("group_mode", true).put("group_code_prefix", "GALA"))
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
        DeviceKeyring.save(app, DeviceKeyring.with("K1", lab.url, emptyMap()))
        var ended by mutableStateOf<GroupEndInfo?>(null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SMPLabsTheme { store = viewModel(); ended?.let { GroupEndScreen(store, it) {} } } }
        val phone = Phone(activity)
        store.signIn("ana@lab.test", "secret", rememberAccount = false) {}
        phone.until("the event list", 20, Duration.ofMillis(200)) { store.events.isNotEmpty() }
        store.beginNow(store.events.single())
        phone.until("the open event", 20, Duration.ofMillis(200)) { store.isConfigured() }

        val group = checkNotNull((GroupBandActions.startTapped(store.groups, System.currentTimeMillis()) as GroupStartOutcome.Done).started)
        PhoneShutterTap.during(System.currentTimeMillis()) { store.handleCaptured(JPEG, "IMG_1.jpg") }
        phone.until("the photo on the server", 20, Duration.ofMillis(200)) { lab.store.photos.isNotEmpty() }
        val sent = lab.store.photos.values.single().fields
        assertEquals(listOf(group.id, group.token, "1"), listOf(sent["group_id"], sent["group_token"], sent["group_seq"]))

        ended = GroupBandActions.endTapped(store.groups)
        phone.until("the server's code", 20, Duration.ofMillis(200)) { shows("GALA G-1") }
        assertFalse(runBlocking { checkNotNull(store.client?.listGroups("ev1")) }.groups.single().open)
        // A guest without a scanner: their number is typed in from the end screen and the server takes it.
        phone.tap("group.end.typeNumbers").tap("Email")
            .type("group.numbers.field", "ann@example.com").tap("group.numbers.asked").tap("group.numbers.send")
            .until("the number added", 20, Duration.ofMillis(200)) { shows(GroupWords.NUMBER_ADDED) }
        assertEquals(1, runBlocking { checkNotNull(store.client?.listGroups("ev1")) }.groups.single().recipientCount)
    }

    private companion object {
        val JPEG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
