/*
 * Tests the capture-to-upload path against a LabServer running in the same process, with ApiClient
 * calls going straight to it. Roll keeps photos and a roll.json index on disk. OpQueue persists
 * each queued op in its own folder and sends nothing until configure gives it a client. After that
 * it drains its ops to the server and passes each QueueSnapshot to the callback, which the tests
 * collect in seen. Each test waits for drained() and then checks both the queue's snapshot and the
 * server's store, and stop() tears the shared scope and server down.
 */
package com.soltelix.labscapture

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.android.okhttp.HttpMethods
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Collections
import javax.imageio.ImageIO
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import labserver.LabServer
import labserver.LabStore
import org.json.JSONArray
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Keep every photo (Roll) and send it (OpQueue through ApiClient) to the stand-in lab server. */
@RunWith(RobolectricTestRunner::class)
class UploadQueueTest {
    /**
     * Holds the roll and queue folders for one test; JUnit deletes it afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Started when the test instance is built, so every test gets its own server in a fresh temp
     * folder that accepts only KEY.
     */
    private val server = LabServer(LabStore(Files.createTempDirectory("lab").toFile()), listOf(KEY)).start()
    private val client = ApiClient(server.url, KEY)
    /**
     * The SupervisorJob keeps one failed child from cancelling the others. Queue and Roll work
     * runs on Default threads, not on the main looper.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Synchronized because snapshot callbacks arrive on scope threads while the test thread reads
     * the list.
     */
    private val seen: MutableList<QueueSnapshot> = Collections.synchronizedList(mutableListOf())

    @After fun stop() {
        // Cancels the queues' work before the server goes away, so no drain is left calling a
        // stopped server.
        scope.cancel()
        server.stop()
        server.store.dir.deleteRecursively()
    }

    @Test
    fun aPhotoAddedToTheRollIsQueuedUploadedAndGetsItsServerId() = runBlocking {
        client.createEvent("ev1", "Gala", "Acme", "2026-05-01T00:00:00Z", "2026-05-01T00:00:00Z")
        assertEquals(listOf("Gala"), client.listEvents().map { it.name })
        val sid = client.startSession("ev1", "Phone 1", "1.0")
        client.heartbeat(sid, null, DevicePower.read(RuntimeEnvironment.getApplication()))
        assertEquals(1, server.store.sessions.getValue(sid).heartbeats.size)

        val rollDir = tmp.newFolder("roll")
        val roll = Roll(rollDir, scope)
        // roll.add hops onto Main, so it is run through onMain; a plain runBlocking here would
        // wait on a looper nobody turns.
        assertTrue(onMain { roll.add("op1", JPEG, "IMG_1.jpg") })
        assertEquals("op1", roll.newest?.id)
        // The full image is stored as <id>.jpg and a thumbnail as <id>-t.jpg.
        assertTrue(File(rollDir, "op1.jpg").readBytes().contentEquals(JPEG) && File(rollDir, "op1-t.jpg").exists())
        assertEquals("op1", JSONArray(File(rollDir, "roll.json").readText()).getJSONObject(0).getString("id"))

        val queue = OpQueue(tmp.newFolder("queue"), scope)
        // Enqueued before configure: the op is only written to the queue folder until a client is
        // given.
        assertTrue(queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg"))
        queue.configure(client, sid) { seen += it }
        queue.drained()

        // serverPhotoIds maps the local op id to the id the server assigned.
        val photoId = queue.snapshot().serverPhotoIds.getValue("op1")
        val stored = server.store.photos.getValue(photoId)
        assertEquals(sha256(JPEG), stored.hash)
        assertEquals(sid, stored.fields["session_id"])
        assertArrayEquals(JPEG, server.store.photoFile(stored).readBytes())
        // The queue's copy of the bytes is removed once the upload succeeds.
        assertFalse(File(queue.dir, "op1.jpg").exists())
        // Some snapshot showed op1 in flight, and the last one shows nothing left.
        assertTrue(seen.any { it.currentUploadId == "op1" } && seen.last().pending == 0)
    }

    @Test
    fun theQueueSurvivesARestart() = runBlocking {
        server.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala"))
        val dir = tmp.newFolder("queue")
        val before = OpQueue(dir, scope)
        before.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
        before.drained() // nothing to send it through yet

        // A new OpQueue on the same folder reloads the pending op written by the first.
        val after = OpQueue(dir, scope)
        assertEquals(1, after.snapshot().uploads)
        after.configure(client, "s1") { seen += it }
        after.drained()
        val photoId = after.snapshot().serverPhotoIds.getValue("op1")
        // A third instance reads the local-to-server id mapping back from disk.
        assertEquals(photoId, OpQueue(dir, scope).serverPhotoId("op1"))
        // Exactly one photo on the server, so the restart did not upload op1 twice.
        assertEquals(setOf(photoId), server.store.photos.keys)
    }

    @Test
    fun aServerErrorIsRetriedWithBackoffAClientErrorDropsTheOpAndNoConnectionMarksOffline() = runBlocking {
        server.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala"))
        val photos = File(server.store.dir, "photos")
        // The server's disk fails for the first try: a 500; the retry after the backoff lands.
        photos.deleteRecursively()
        photos.writeText("not a folder")
        val waits = mutableListOf<Long>()
        // The sleeper takes the place of the backoff wait. It records the delay and restores the
        // photos folder, so the retry succeeds without any real waiting.
        val queue = OpQueue(tmp.newFolder("q1"), scope, sleeper = { ms ->
            waits += ms
            photos.delete()
            photos.mkdirs()
        })
        queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
        // An event id the server does not know, which draws the 404 asserted below.
        queue.enqueueUpload("op2", "no-such-event", JPEG, "IMG_2.jpg")
        queue.configure(client, "s1") { seen += it }
        queue.drained()
        // A single wait of backoffMillis(1): op1 is retried once, and op2's 4xx causes no wait at
        // all.
        assertEquals(listOf(OpQueue.backoffMillis(1)), waits)
        assertTrue(seen.any { it.headAttempts == 1 && it.lastError.orEmpty().contains("500") })
        assertTrue("op1" in queue.snapshot().serverPhotoIds)
        // A 4xx is final: the op is dropped and says why.
        assertTrue(seen.any { it.lastError == "404: event_not_found" })
        assertEquals(0, queue.snapshot().pending)

        // Binds an ephemeral port and closes it at once, so nothing listens there and the
        // connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // This sleeper throws instead of waiting, so no retry follows the first failed attempt and
        // op3 stays queued.
        val offline = OpQueue(tmp.newFolder("q2"), scope, sleeper = { throw CancellationException("stop") })
        offline.enqueueUpload("op3", "ev1", JPEG, "IMG_3.jpg")
        offline.configure(ApiClient("http://127.0.0.1:$closed", KEY), "s1") { seen += it }
        offline.drained()
        val last = offline.snapshot()
        assertTrue(last.offline && last.headAttempts == 1 && last.uploads == 1)

        // A key the server no longer knows: the queue says so.
        val refused = OpQueue(tmp.newFolder("q3"), scope)
        refused.enqueueCreateEvent("ev2", "Ball", "Acme", "2026-05-02T00:00:00Z", "2026-05-02T23:59:59Z")
        refused.configure(ApiClient(server.url, "revoked"), "s1") { seen += it }
        refused.drained()
        // Only the queue holding the revoked key reports the rejection; the earlier queue is
        // unaffected.
        assertTrue(refused.snapshot().credentialRejected && !queue.snapshot().credentialRejected)
    }

    /** A default network whose internet is not validated (a captive portal) does not count as online. */
    @Test
    fun aNetworkWithoutValidatedInternetIsNotOnline() {
        val app = RuntimeEnvironment.getApplication()
        // Built before the callbacks are read, since networkCallbacks lists only the callbacks
        // registered by then.
        val store = AppStore(app)
        // Capabilities with INTERNET but without VALIDATED.
        val portal = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), portal) }
        // Runs whatever the callback posted to the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, store.networkReachable)
    }

    @Test
    fun aNewEventIsCreatedBeforeItsFirstSessionAndItsPhotosWaitForOne() = runBlocking {
        val queue = OpQueue(tmp.newFolder("queue"), scope)
        queue.enqueueCreateEvent("ev1", "Gala", "Acme", "2026-05-01T00:00:00Z", "2026-05-01T23:59:59Z")
        queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
        // No session yet: the event can be created, but the upload has to wait.
        queue.configure(client, null) { seen += it }
        queue.drained()
        assertEquals(listOf("Gala"), client.listEvents().map { it.name })
        // The upload is still pending after the drain.
        assertEquals(1, queue.snapshot().uploads)

        val sid = client.startSession("ev1", "Phone 1", "1.0")
        // Reconfiguring with a session id releases the waiting upload.
        queue.configure(client, sid) { seen += it }
        queue.drained()
        // The photo is tagged with the session given later, not with the one missing at enqueue
        // time.
        assertEquals(sid, server.store.photos.values.single().fields["session_id"])
    }

    @Test
    fun spotDeleteAndMoveWaitForTheirUploadThenReachTheServer() = runBlocking {
        // Called before anything is sent, so the HTTP stack permits PATCH requests.
        HttpMethods.allowPatch()
        server.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala")
            .put("folders", JSONArray().put(JSONObject().put("id", "f1").put("name", "Table 1"))))
        val queue = OpQueue(tmp.newFolder("queue"), scope)
        // Queued ahead of the uploads they act on: each waits until its photo has a server id.
        queue.enqueueSpot("ev1", "op1", "ann@example.com", 0.25, 0.5)
        queue.enqueueMove("ev1", "op1", "f1")
        queue.enqueueDelete("ev1", "op2")
        queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
        // The extra zero byte gives op2 a different hash from op1.
        queue.enqueueUpload("op2", "ev1", JPEG + byteArrayOf(0), "IMG_2.jpg")
        queue.configure(client, "s1") { seen += it }
        queue.drained()

        val ids = queue.snapshot().serverPhotoIds
        val photo = server.store.photos.getValue(ids.getValue("op1"))
        assertEquals("f1", photo.folderId)
        // The spot is recorded against op1's server id, not its local op id.
        assertEquals(listOf("ann@example.com" to photo.id), server.store.spots.map { it.destination to it.photoId })
        // op2 was uploaded first and then deleted on the server.
        assertNull(server.store.photos[ids.getValue("op2")])
        assertEquals(0, queue.snapshot().pending)
    }

    /** Waits for the queue's drain; one that never ends fails the test. */
    private suspend fun OpQueue.drained() = withTimeout(60_000) { awaitDrain() }

    /** Runs [block] off the main thread while the main looper turns, as Roll hops onto Main. */
    private fun <T> onMain(block: suspend () -> T): T {
        // Runs the block on the Default pool so this thread stays free to turn the main looper.
        val job = scope.async { block() }
        while (!job.isCompleted) {
            // Idles the main looper every 2 ms until the block finishes, running whatever Roll
            // posted to Main.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
        // The job is already complete, so await only returns its result or rethrows its failure.
        return runBlocking { job.await() }
    }

    /**
     * Lowercase hex digest, matching the form of the hash the server stores.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private companion object {
        const val KEY = "device-key-1"
        /**
         * A blank 640x480 RGB image encoded as JPEG once, then shared by all tests.
         */
        val JPEG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
