/*
 * Tests the offline patrol queue end to end. Rows are inserted straight into PatrolSyncManager's
 * DAO, drainNow pushes them to TestBackend, and the test then reads what the server received and
 * what the DAO still holds. Each test signs in by setting NetworkModule.authToken. tearDown undoes
 * the shared switches a test may change: the manual offline override, the token and any pending
 * login notice. A random note tags each test's rows, so assertions ignore rows left by other tests
 * or by the app's own activity.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolCloseEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolGpsEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolPhotoEntity
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PendingPatrolScanEntity
import uk.co.dorvevan.cis.cis.next.data.session.SessionEvents
import uk.co.dorvevan.cis.cis.next.testing.TestBackend

/** The offline queue as the app wires it: PatrolSyncManager started by the app, draining to the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PatrolSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server get() = TestBackend.server
    private val dao get() = PatrolSyncManager.dao
    /**
     * Written into scan notes, GPS time and close notes so each test can find its own rows on the
     * server and in the queue.
     */
    private val note = "note-" + UUID.randomUUID()

    @Before fun signIn() { NetworkModule.authToken = TestBackend.login().token }

    @After fun tearDown() {
        // The call flips the override, so it is switched back only when a test left it on.
        if (ConnectivityObserver.isManualOfflineOverride.value) ConnectivityObserver.toggleManualOfflineOverride()
        NetworkModule.authToken = null
        // Clears any pending login notice so it cannot reach later tests.
        SessionEvents.consumeLoginNotice()
    }

    /**
     * Builds a queued scan: a null session gives a row with no officer session, and attempts
     * presets its retry count.
     */
    private fun scan(session: String?, patrolId: Int = 501, attempts: Int = 0) = PendingPatrolScanEntity(
        patrolId = patrolId, patrolName = "Perimeter Walk", patrolCheckPointId = 7, userId = 1, tagId = "04A1",
        tagName = "Gate", notes = note, scanTime = "2026-12-16T10:00:00", startedOn = null, completedOn = null,
        lat = 51.5, lng = -0.1, deviceId = "device", appVersion = "1.14.0", tasksJson = null,
        officerSession = session, attemptCount = attempts,
    )

    /**
     * Looks the row up among unsubmitted scans; null means it has left the queue.
     */
    private suspend fun queued(id: Long) = dao.getUnsubmittedScans(Long.MAX_VALUE).firstOrNull { it.id == id }

    @Test fun queuedScanPhotosGpsAndCloseDrainToTheServer() = runBlocking {
        // The server maps the session returned by openOfficerSession(101) back to officer 101,
        // which then shows as officerId on everything sent with it.
        val session = server.openOfficerSession(101)
        val scanId = dao.insertScan(scan(session))
        // A scan with no session is still sent, and it arrives with a null officer id.
        val legacyId = dao.insertScan(scan(session = null))
        // Files of 100 and 200 bytes let the server side tell the two photos apart by size.
        val photos = (1..2).map { File(context.filesDir, "$note-$it.jpg").apply { writeBytes(ByteArray(100 * it)) } }
        dao.insertPhotos(photos.map { PendingPatrolPhotoEntity(scanLocalId = scanId, filePath = it.absolutePath, fileName = it.name) })
        dao.insertGps(PendingPatrolGpsEntity(patrolId = 501, userId = 1, time = note, lat = 51.5, lng = -0.1, deviceId = "device", officerSession = session))
        dao.insertClose(PendingPatrolCloseEntity(patrolId = 501, userId = 1, time = "2026-12-16T11:00:00", deviceId = "device", pin = "1111", closeNotes = note, officerSession = session))

        PatrolSyncManager.drainNow()

        assertNull(queued(scanId))
        assertNull(queued(legacyId))
        val sent = server.scans.values.filter { it.notes == note }
        // The scan sent with a session arrives with officer 101, and the one without arrives with
        // null.
        assertEquals(listOf(101, null), sent.sortedBy { it.id }.map { it.officerId })
        val withPhotos = sent.single { it.officerId == 101 }
        assertEquals(listOf(100, 200), withPhotos.photos.sortedBy { it.size }.map { it.size })
        assertTrue(dao.getPendingPhotosForScan(scanId).all { it.uploaded })
        assertEquals(101, server.gpsPoints.single { it.time == note }.officerId)
        assertEquals(101, server.closes.single { it.notes == note }.officerId)
        assertTrue(dao.getUnsubmittedGps(Long.MAX_VALUE).none { it.time == note })
        assertTrue(dao.getUnsubmittedCloses(Long.MAX_VALUE).none { it.closeNotes == note })
    }

    @Test fun aFailingRowBacksOffThenDeadLettersAndRetryResetsIt() = runBlocking {
        // Patrol 999 is unknown to the server, so each attempt fails and stores the server's error
        // text.
        val failing = dao.insertScan(scan(server.openOfficerSession(101), patrolId = 999))
        // Starting one short of MAX_ATTEMPTS, a single failure uses up its last attempt.
        val last = dao.insertScan(scan(server.openOfficerSession(101), patrolId = 999, attempts = SyncBackoff.MAX_ATTEMPTS - 1))
        val before = System.currentTimeMillis()

        PatrolSyncManager.drainNow()

        val backedOff = queued(failing)!!
        assertEquals(1, backedOff.attemptCount)
        assertEquals("Unknown patrol 999.", backedOff.lastError)
        // One failure schedules the next attempt at least 30,000 ms (30 seconds) later.
        assertTrue(backedOff.nextAttemptAt >= before + 30_000)
        // A dead-lettered row drops out of the unsubmitted list but still appears in
        // observeUploadRows.
        assertNull(queued(last))
        assertTrue(dao.observeUploadRows().first().any { it.deadLettered && it.attemptCount == SyncBackoff.MAX_ATTEMPTS })

        PatrolSyncManager.retryDeadLettered()
        // Retrying resets the count and the row is sent again; patrol 999 still fails, so the
        // count settles at 1.
        withTimeout(10_000) { while (queued(last)?.attemptCount != 1) delay(50) }
    }

    @Test fun anUnauthorizedPassStopsWithoutUsingAttempts() = runBlocking {
        // A token the server refuses ends the pass, and the row stays queued with no attempt
        // counted.
        NetworkModule.authToken = "not-a-token"
        val id = dao.insertScan(scan(server.openOfficerSession(101)))

        PatrolSyncManager.drainNow()

        assertEquals(0, queued(id)!!.attemptCount)
    }

    @Test fun offlineSkipsThePassAndComingBackOnlineDrains() = runBlocking {
        // Forces offline so that drainNow finds no network and leaves the row queued.
        ConnectivityObserver.toggleManualOfflineOverride()
        val id = dao.insertScan(scan(server.openOfficerSession(101)))

        PatrolSyncManager.drainNow()
        assertNotNull(queued(id))

        // Going back online is enough to start a drain; the loop waits until the row leaves the
        // queue.
        ConnectivityObserver.toggleManualOfflineOverride()
        withTimeout(10_000) { while (queued(id) != null) delay(50) }
    }

    @Test fun theAppSchedulesThePeriodicSyncOnANetworkConstraint() {
        // The app schedules this unique work at start-up, so the test only reads it back.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("patrol-sync-periodic").get()
        assertEquals(NetworkType.CONNECTED, work.single().constraints.requiredNetworkType)
    }
}
