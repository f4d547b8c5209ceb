/*
 * Covers the offline help book, the update offer and problem reports against a lab server started
 * by serve. serve writes the given files into a fresh data folder before starting the server and
 * keeps it in lab for the After hook. The help test fills a HelpOfflineStore, checks which URLs
 * HelpIntercept answers from the phone, blocks or sends to the network, and checks that a
 * mismatched update is refused. The other test builds an AppStore that asks for the latest build
 * at start, then submits reports while the server is up and after it is stopped.
 */
package com.soltelix.labscapture

import android.content.Context
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import labserver.LabServer
import labserver.LabStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Help manual's book, the update offer and problem reports, against the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var lab: LabServer
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each page carries its version in a meta tag, which the refresh compares with version.txt.
     */
    private fun page(version: String) = "<html><head><meta name=\"smp-help-version\" content=\"$version\"></head><body>Start</body></html>"

    private fun serve(files: Map<String, String>): LabServer {
        val dir = tmp.newFolder()
        // Parent folders are created so names with paths, such as help-book/help/a.png, can be
        // written.
        files.forEach { (name, text) -> File(dir, name).apply { parentFile.mkdirs() }.writeText(text) }
        return LabServer(LabStore(dir), listOf("K1")).start().also { lab = it }
    }

    @After
    fun stop() = lab.stop()

    @Test
    fun theHelpBookIsFetchedWholeThenServedFromThePhone() {
        val book = mapOf("help-book/version.txt" to "v1", "help-book/help-app.html" to page("v1"), "help-book/help/a.png" to "png-bytes")
        serve(book)
        // The phone's copy lives in its own folder, apart from the server's data.
        val store = HelpOfflineStore(tmp.newFolder())
        assertEquals(HelpRefresh.Updated, store.refresh(HelpHttpFetcher(lab.url), unmetered = true))
        // A help page under the server's own URL is answered from the held copy.
        val held = HelpIntercept.answer(lab.url, "${lab.url}/help-app", "GET", store, null) as HelpIntercept.Answer.Held
        assertEquals(page("v1"), String(held.held.bytes))
        // Other paths on the same server are blocked rather than fetched.
        assertEquals(HelpIntercept.Answer.Blocked, HelpIntercept.answer(lab.url, "${lab.url}/api/v1/events", "GET", store, null))
        // URLs on another host go to the network untouched.
        assertEquals(HelpIntercept.Answer.Network, HelpIntercept.answer(lab.url, "https://example.com/help-app", "GET", store, null))

        // A newer book with a page of another version is refused whole; the held one stays.
        File(lab.store.dir, "help-book/version.txt").writeText("v2")
        File(lab.store.dir, "help-book/help-app.html").writeText(page("v1").replace("Start", "Begin"))
        // version.txt now says v2 while the page still carries v1, so the refresh fails and
        // nothing of the new book is kept.
        assertTrue(store.refresh(HelpHttpFetcher(lab.url), unmetered = true, force = true) is HelpRefresh.Failed)
        assertEquals("v1", store.heldVersion())
    }

    @Test
    fun theStoreOffersANewerBuildAndReportsAProblem() {
        // The url is relative; updateTarget below must resolve it against the server URL.
        serve(mapOf("app-latest.json" to """{"version": "2.0", "build": 7, "url": "/downloads/labscapture.apk"}"""))
        app.getSharedPreferences(AppStore.PREFS, Context.MODE_PRIVATE).edit().putString(AppStore.SERVER_URL_KEY, lab.url).commit()
        DeviceKeyring.save(app, DeviceKeyring.with("K1", lab.url, emptyMap()))
        // The store asks for the latest build as it starts.
        val store = AppStore(app)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, idling the main looper each time so the store's start-up
        // request can deliver its result.
        while (store.updateOffer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("2.0", store.updateOffer?.version)
        assertEquals("${lab.url}/downloads/labscapture.apk", store.updateTarget())
        store.snoozeUpdate()
        assertNull(store.updateOffer)

        val draft = ProblemReports.draft(FeedbackType.IDEA, "Bigger shutter button")
        val sent = runBlocking { ProblemReports.build(draft, store, "r1").submit() }
        assertEquals(ProblemReports.Submitted.SENT, sent)
        // The server keeps reports keyed by the client report id.
        val kept = JSONObject(File(lab.store.dir, "problem-reports.json").readText()).getJSONObject("r1")
        assertEquals("idea", kept.getJSONObject("facts").getString("feedbackType"))

        lab.stop()
        // With the server stopped the same draft is saved instead, and the outbox holds only r2
        // because r1 was sent.
        val parked = runBlocking { ProblemReports.build(draft, store, "r2").submit() }
        assertEquals(ProblemReports.Submitted.SAVED, parked)
        assertEquals(listOf("r2"), store.problemOutbox.all().map { it.getString("client_report_id") })
    }
}
