/*
 * Tests for photo groups and manual shares. Some check pure rules directly on hand-built inputs:
 * GroupMembership.assign, GroupReconcileCore.plan and GroupQueueRules.wireFields. Others drive an
 * OpQueue against a real LabServer on a temporary folder. In those, every op is enqueued before
 * configure gives the queue a client. awaitDrain then waits under a 60-second timeout, and the
 * test compares the queue's rows, events and notes with what the server lists. Each such test
 * cancels its SupervisorJob scope and stops the server in finally, so a failed assertion does not
 * leave either running.
 */
package com.soltelix.labscapture

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.Collections
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import labserver.LabServer
import labserver.LabStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules photo groups rest on: membership, reconcile planning, the group queue's order and answers. */
@RunWith(RobolectricTestRunner::class)
class GroupRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The token is 43 characters long, the same length the wireFields test accepts, while a
     * shorter "short" token is rejected there.
     */
    private fun group(id: String, vararg windows: GroupWindow) =
        GroupRecord(id, "t".repeat(43), 1, eventId = "ev1", account = "ana", windows = windows.toList())

    @Test
    fun aShotJoinsTheWindowOpenedLastThatHoldsItAndImplausibleCameraShotsJoinNone() {
        // Group a covers 0 to 10 000; b opens at 5 000 and never closes.
        val groups = listOf(group("a", GroupWindow(0, 10_000)), group("b", GroupWindow(5_000)))
        // At 6 000 both windows hold the shot; b opened later, so b wins.
        assertEquals("b", GroupMembership.assign(6_000, 6_000, PhotoOrigin.PHONE_SHUTTER, false, groups))
        // At 4 000 only a's window holds it.
        assertEquals("a", GroupMembership.assign(4_000, 4_000, PhotoOrigin.PHONE_SHUTTER, false, groups))
        // The close instant is outside its window.
        assertNull(GroupMembership.assign(10_000, 10_000, PhotoOrigin.PHONE_SHUTTER, false, listOf(groups[0])))
        // A library pick joins no group even inside an open window.
        assertNull(GroupMembership.assign(6_000, 6_000, PhotoOrigin.LIBRARY_PICK, false, groups))
        val late = 6_000 + GroupMembership.IMPLAUSIBLE_MILLIS + 1
        // With the second time more than IMPLAUSIBLE_MILLIS past the first, the shot joins no
        // group when the fourth argument is true. When it is false, the same times give b.
        assertNull(GroupMembership.assign(6_000, late, PhotoOrigin.TETHERED, true, groups))
        assertEquals("b", GroupMembership.assign(6_000, late, PhotoOrigin.TETHERED, false, groups))
    }

    @Test
    fun reconcileMovesOnlyThisPhonesSettledPhotosIntoVisibleConfirmedGroups() {
        val now = 1_000_000L
        // Exactly MIN_AGE_MILLIS old counts as settled, while p5, stamped at now, is too young.
        val old = now - GroupReconcileCore.MIN_AGE_MILLIS
        // S1 and s3 sit in g2, s2 has no group and s4 sits in g1; s3 carries false. Of the two
        // group sets, only g1 is in both.
        fun input(vararg photos: ReconcilePhoto, busy: Set<String> = emptySet(), pending: Boolean = false) = ReconcileInput(
            now, pending, photos.toList(),
            listOf(ReconcileServerPhoto("S1", "g2"), ReconcileServerPhoto("s2", null), ReconcileServerPhoto("s3", "g2", false),
                ReconcileServerPhoto("s4", "g1")),
            busy, setOf("g1", "g2"), setOf("g1"),
        )
        // Its server id s1 and group G1 differ from S1 and g1 only in case, yet the plan matches
        // it and names the target g1.
        val wrong = ReconcilePhoto("p1", "s1", "G1", old)
        // The server has s2 in no group while this row says g1, so it must move.
        val ungroupedThere = ReconcilePhoto("p2", "s2", "g1", old)
        // Both photos bound for g1 are gathered into one move, in input order.
        assertEquals(listOf(ReconcileMove("g1", listOf("p1", "p2"))), GroupReconcileCore.plan(input(wrong, ungroupedThere)))
        // Already right, another phone's, too young, busy in the queue, or uploads still pending: no move.
        assertEquals(emptyList<ReconcileMove>(), GroupReconcileCore.plan(input(
            ReconcilePhoto("p4", "s4", "g1", old), ReconcilePhoto("p3", "s3", "g1", old), ReconcilePhoto("p5", "s1", "g1", now),
        )))
        // A photo with an op still in the queue is left out.
        assertEquals(emptyList<ReconcileMove>(), GroupReconcileCore.plan(input(wrong, busy = setOf("p1"))))
        // While uploads are pending, nothing is planned at all.
        assertEquals(emptyList<ReconcileMove>(), GroupReconcileCore.plan(input(wrong, pending = true)))
        // Two local rows for one server photo: ambiguous, left alone.
        assertEquals(emptyList<ReconcileMove>(), GroupReconcileCore.plan(input(wrong, wrong.copy(localId = "p9"))))
    }

    @Test
    fun groupOpsWaitForTheirGroupAndPhotosAreRetriedUntilAnsweredAndTheAnswersAreKept() = runBlocking {
        // The server knows K1 and K2 only; the queue starts on a third key.
        val server = LabServer(LabStore(Files.createTempDirectory("lab").toFile()), listOf("K1", "K2")).start()
        // SupervisorJob keeps one failed child from cancelling the queue's other work;
        // Dispatchers.Default runs the queue off the runBlocking thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            server.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala"))
            val client = ApiClient(server.url, "K1")
            // One extra byte makes the photo's bytes differ from the queue's own upload. The photo
            // belongs to the K2 client, so the move at 184 touches another phone's photo.
            val others = ApiClient(server.url, "K2").uploadPhoto("ev1", "s2", JPEG + byteArrayOf(1), "other.jpg", null, null, null, null).photoId
            val owner = GroupOwner.of("ana@lab.test", "t2", "ev1")
            val records = GroupStore(tmp.newFolder("groups"))
            val g = records.open(owner, 1_000)
            val waits = mutableListOf<Long>()
            // lateinit lets the sleeper lambda refer to the queue it is passed into.
            lateinit var queue: OpQueue
            // The first tries go out under a key the server does not know: 401, worth a retry, never a refusal.
            queue = OpQueue(tmp.newFolder("queue"), scope, sleeper = { waits += it; queue.configure(client, "s1") {} })
            val told = Collections.synchronizedList(mutableListOf<GroupQueueEvent>())
            queue.groupStore = records
            queue.groupOwner = { owner }
            queue.onGroupEvent = { told += it }
            // A close for a group that does not exist, queued first.
            queue.enqueueGroupClose("ev1", "no-such-group", GroupTime.iso(500), "ended")
            queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
            // Queued before the group's open: it waits for the open and for its photo's upload.
            queue.enqueueGroupMove("ev1", listOf("op1"), emptyList(), g.id, listOf(GroupFrom("op1", null)))
            queue.enqueueGroupOpen("ev1", g.id, g.token, g.seqNo, GroupTime.iso(1_000), null)
            // A second identical open is not queued twice.
            assertTrue(queue.enqueueGroupOpen("ev1", g.id, g.token, g.seqNo, GroupTime.iso(1_000), null) is GroupEnqueueResult.AlreadyQueued)
            queue.enqueueGroupRecipient("ev1", g.id, "ann@example.com", "r1")
            // Moves the K2 photo into g, which leads to the MovedSkippingOthers(1) event checked
            // below.
            queue.enqueueGroupMove("ev1", emptyList(), listOf(others), g.id, null)
            queue.configure(ApiClient(server.url, "unknown"), "s1") {}
            withTimeout(60_000) { queue.awaitDrain() }

            // Exactly one wait: the first sleep swaps in the K1 client, so every later try is sent
            // with a known key.
            assertEquals(listOf(OpQueue.backoffMillis(1)), waits)
            val listed = checkNotNull(client.listGroups("ev1")).groups.single()
            // One photo counts, because only op1 joined the group and the K2 photo was skipped.
            assertEquals(listOf(1, 1), listOf(listed.photoCount, listed.recipientCount))
            assertTrue(records.load(owner).single().let { it.openConfirmed && it.code == "G-1" })
            // No event is told for the unknown group's close.
            assertEquals(listOf(GroupQueueEvent.OpenConfirmed(g.id, "G-1"), GroupQueueEvent.MovedSkippingOthers(1)), told.toList())
            assertEquals(GroupRecipientRow.State.ADDED, queue.groupLedger.row("r1")?.state)
            val notes = queue.groupNotes()
            // Two notes, the first marked refused and the second not.
            assertEquals(listOf(GroupWords.SERVER_HAS_NO_GROUPS to true, GroupWords.skippedNotYours(1) to false),
                notes.map { it.text to it.refused })
            // The drained queue holds nothing pending.
            assertEquals(0, queue.snapshot().pending)
        } finally {
            scope.cancel()
            server.stop()
        }
    }

    @Test
    fun aManualShareGoesAfterItsUploadTakesInALaterOneToTheSamePersonAndFollowsTheServersStatus() = runBlocking {
        val server = LabServer(LabStore(Files.createTempDirectory("lab").toFile()), listOf("K1")).start()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            server.store.putEvent(JSONObject().put("id", "ev1").put("name", "Gala"))
            val client = ApiClient(server.url, "K1")
            val queue = OpQueue(tmp.newFolder("queue"), scope)
            queue.enqueueUpload("op1", "ev1", JPEG, "IMG_1.jpg")
            queue.enqueueUpload("op2", "ev1", JPEG + byteArrayOf(2), "IMG_2.jpg")
            // r1 and r2 send to the same number written two ways; r1 is queued first but carries
            // the later upload, op2.
            queue.enqueueManualShare("ev1", "(212) 555-0100", listOf("op2"), emptyList(), "ana@lab.test", "t2", "r1")
            queue.enqueueManualShare("ev1", "+1 212 555 0100", listOf("op1"), emptyList(), "ana@lab.test", "t2", "r2")
            // With an empty account and a null token, the share is refused at enqueue and never
            // stored.
            assertTrue(queue.enqueueManualShare("ev1", "ann@example.com", listOf("op1"), emptyList(), "", null, "r3") is ManualShareOutcome.Refused)
            queue.configure(client, "s1") {}
            withTimeout(60_000) { queue.awaitDrain() }

            val rows = queue.manualShares.records.value
            // Only r1 and r2 are stored; r3 left no row.
            assertEquals(listOf("r1", "r2"), rows.map { it.id })
            // r2 takes in r1: it lists r1 as an alias and shares its share id.
            assertEquals(listOf("r1"), rows[1].aliases)
            val shareId = checkNotNull(rows[0].shareId)
            assertEquals(shareId, rows[1].shareId)
            // Pulls each share's current status from the server through the client.
            queue.manualShares.refresh("ev1", "ana@lab.test", "t2") { client.shareStatus(it) }
            val line = ManualShareWords.line(queue.manualShares.records.value[0])
            assertEquals(ManualShareWords.Tone.PROBLEM, line.tone)
            // The server's status gives the first row a problem tone and a final state.
            assertTrue(ManualShareWords.isFinal(queue.manualShares.records.value[0]))
            // An unknown share id comes back as Gone rather than as an error.
            assertEquals(ManualShareFetch.Gone, client.shareStatus("no-such-share"))
        } finally {
            scope.cancel()
            server.stop()
        }
    }

    @Test
    fun onlyAWellFormedGroupStampTravelsWithAnUpload() {
        val good = GroupAssignment("g1", "t".repeat(43), 3, "2026-05-01T10:00:00Z")
        // Four fields, with the sequence number sent as a string.
        assertEquals(listOf("group_id" to "g1", "group_token" to good.token, "group_seq" to "3", "group_opened_at" to good.openedAt),
            GroupQueueRules.wireFields(good))
        assertNull(GroupQueueRules.wireFields(good.copy(token = "short")))
        // A group id carrying CR LF makes the whole stamp invalid.
        assertNull(GroupQueueRules.wireFields(good.copy(groupId = "g1\r\nX-Evil: 1")))
        val body = String(ApiClient.multipartBody("b", null, "a.jpg", ByteArray(1), group = good.copy(token = "short")))
        // With an invalid stamp, the multipart body carries no group field at all.
        assertFalse(body.contains("group_"))
    }

    private companion object {
        /**
         * One 64 x 48 all-black JPEG, encoded once and shared by every test.
         */
        val JPEG: ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
    }
}
