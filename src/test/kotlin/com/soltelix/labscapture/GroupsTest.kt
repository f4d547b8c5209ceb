/*
 * A single end-to-end test of photo groups: AppStore and its queue talk to a LabServer whose event
 * has group mode on and a code prefix. It starts a group, captures a shot, checks that the upload
 * carried the group's id, token and sequence, and then ends the group through a mutable state that
 * brings up GroupEndScreen. It then waits for the server's code on screen, confirms that the group
 * is closed on the server, and adds a recipient typed in on the end screen.
 */
package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import labserver.LabServer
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

/** Photo groups through AppStore, its queue and the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    private lateinit var store: AppStore

    /**
     * lab is assigned in the test itself, before anything can fail.
     */
    @After
    fun stop() = lab.stop()


    @Test
    fun aGroupsPhotosReachTheServerInItItsEndScreenShowsTheServersCodeAndTakesANumber() {
        // The prefix is why the end screen is expected to read "GALA G-1".
        lab = anasLab(tmp.newFolder(), JSONObject().put("group_mode", true).put("group_code_prefix", "GALA"))
        // Compose state, so setting ended later recomposes and shows the end screen.
        var ended by mutableStateOf<GroupEndInfo?>(null)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Nothing is drawn until ended is set; the composition only assigns store.
        activity.setContent { SMPLabsTheme { store = viewModel(); ended?.let { GroupEndScreen(store, it) {} } } }
        val phone = Phone(activity).openTheEvent(store)

        // The cast throws unless starting the group succeeded.
        val group = checkNotNull((GroupBandActions.startTapped(store.groups, System.currentTimeMillis()) as GroupStartOutcome.Done).started)
        // The capture runs inside PhoneShutterTap.during at the current time, like a tap on the
        // phone's own shutter.
        PhoneShutterTap.during(System.currentTimeMillis()) { store.handleCaptured(JPEG, "IMG_1.jpg") }
        phone.until("the photo on the server", 20, Duration.ofMillis(200)) { lab.store.photos.isNotEmpty() }
        val sent = lab.store.photos.values.single().fields
        // The first shot in the group carries sequence "1".
        assertEquals(listOf(group.id, group.token, "1"), listOf(sent["group_id"], sent["group_token"], sent["group_seq"]))

        ended = GroupBandActions.endTapped(store.groups)
        phone.until("the server's code", 20, Duration.ofMillis(200)) { shows("GALA G-1") }
        // Once ended, the server lists the group as no longer open.
        assertFalse(runBlocking { checkNotNull(store.client?.listGroups("ev1")) }.groups.single().open)
        // A guest without a scanner: their number is typed in from the end screen and the server takes it.
        phone.tap("group.end.typeNumbers").tap("Email")
            .type("group.numbers.field", "ann@example.com").tap("group.numbers.asked").tap("group.numbers.send")
            .until("the number added", 20, Duration.ofMillis(200)) { shows(GroupWords.NUMBER_ADDED) }
        // The server now counts one recipient.
        assertEquals(1, runBlocking { checkNotNull(store.client?.listGroups("ev1")) }.groups.single().recipientCount)
    }

    private companion object {
        /**
         * A 320 x 240 all-black JPEG.
         */
        val JPEG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
