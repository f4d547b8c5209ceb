/*
 * Checks the claims engine with ClaimFacts situations built by the facts helper. Every listed
 * screen is composed for each situation, with no errors allowed and every block rendering to
 * non-blank text, and then the rule or branch that chosen situations pick is pinned. A second test
 * renders PackUpScreen in a Robolectric activity and drives it through Phone, checking that
 * leaving with photos still waiting asks first.
 */
package com.soltelix.labscapture

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.soltelix.labscapture.redesign.ClaimFacts
import com.soltelix.labscapture.redesign.ClaimSource
import com.soltelix.labscapture.redesign.Composer
import com.soltelix.labscapture.redesign.PackUpScreen
import com.soltelix.labscapture.redesign.RedesignText
import com.soltelix.labscapture.redesign.TestShotState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The redesign's claims engine (another version's screens: no place in this one). */
@RunWith(RobolectricTestRunner::class)
class RedesignRulesTest {
    /**
     * Fills ClaimFacts positionally from a few knobs and derives the rest. Camera name and brand
     * are present only when connected, and the sixteenth argument is waiting + failed, so waiting
     * 1 and failed 1 give 2. The cable flag is true only for ClaimSource.CABLE, a last-photo time
     * exists only when photos > 0, and now sits 100 past that time.
     */
    private fun facts(
        source: ClaimSource = ClaimSource.PHONE,
        connected: Boolean = false,
        photos: Int = 3,
        online: Int = 3,
        waiting: Int = 0,
        failed: Int = 0,
        reachable: Boolean? = true,
        testShot: TestShotState = TestShotState.ONLINE,
    ) = ClaimFacts(
        source, connected, if (connected) "Canon EOS R6" else null, if (connected) "Canon" else null, connected, false, null,
        false, null, reachable, photos, online, waiting, failed, 0, waiting + failed, source == ClaimSource.CABLE,
        if (photos > 0) 1_700_000_000L else null, null, false, false, testShot, true, false, now = 1_700_000_100L,
    )

    @Test
    fun everyScreenComposesWithoutContradictionAndPicksItsBranch() {
        // The order matters: the assertions below pick situations by index, so index 2 is the
        // cable case with one waiting and one failed, and index 3 is the unreachable one.
        val situations = listOf(
            facts(),
            facts(photos = 0, online = 0, testShot = TestShotState.NONE),
            facts(ClaimSource.CABLE, connected = true, online = 1, waiting = 1, failed = 1),
            facts(reachable = false, online = 0, waiting = 3, testShot = TestShotState.ARRIVED),
            facts(ClaimSource.CABLE, photos = 0, online = 0, testShot = TestShotState.NONE),
            facts(ClaimSource.WIFI, online = 3),
            facts(ClaimSource.NONE, photos = 0, online = 0, testShot = TestShotState.NONE),
        )
        val screens = listOf("hero", "setup", "packUp", "leaveSheet", "done", "eventsCard", "sourcePage", "switchSheet")
        // Seven situations times eight screens gives 56 compositions, each of which must come out
        // clean.
        for (f in situations) for (screen in screens) {
            val model = Composer.compose(screen, f)
            // The message names both the screen and the facts, so a failure shows which pairing
            // produced the errors.
            assertEquals("$screen for $f", emptyList<String>(), model.errors)
            model.blocks.forEach { assertTrue("${it.key} on $screen", RedesignText.render(it).isNotBlank()) }
        }
        // A cable situation with one failed photo leads the hero with the send-failure rule rather
        // than offline, because the server is still reachable.
        assertEquals("sendfail", Composer.hero(situations[2]).ruleId)
        assertEquals("offline", Composer.hero(situations[3]).ruleId)
        assertEquals("ok", Composer.hero(situations[0]).ruleId)
        // Only the first six situations are pinned here, so for example index 2 with photos still
        // waiting gives notYet and the fully sent Wi-Fi case gives keep; the NONE-source situation
        // is only checked for clean composition.
        assertEquals(listOf("yes", "nothing", "notYet", "notYet", "nothing", "keep"), situations.take(6).map { Composer.compose("packUp", it).branch })
        assertEquals("nocam", Composer.hero(situations[4]).ruleId)
        // Index 1 has no photos and no test shot and gives shot, index 3 is unreachable with the
        // test shot ARRIVED and gives arrivedOffline, and index 4 is a cable source with nothing
        // yet and gives connect.
        assertEquals(listOf("ready", "shot", "ready", "arrivedOffline", "connect"), situations.take(5).map { Composer.compose("setup", it).branch })
    }

    @Test
    fun packingUpWithPhotosStillToSendAsksBeforeLeaving() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // One photo online and two waiting, so the pack-up screen must not claim everything is
        // sent.
        activity.setContent { PackUpScreen(facts(online = 1, waiting = 2), "Gala", onBack = {}, onFinish = {}, onLeave = {}) }
        val phone = Phone(activity)
        // Each check compares against RedesignText.render output, so the assertions follow the
        // wording table rather than fixed strings.
        assertTrue(phone.texts().toString(), phone.shows(RedesignText.render("pk.no")))
        // Tapping leave while photos wait should open the sheet offering to stay instead of
        // leaving at once.
        phone.tap("redesign.packup.leave")
        assertTrue(phone.texts().toString(), phone.shows(RedesignText.render("lv.stay")))
    }
}
