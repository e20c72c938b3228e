/*
 * Sends patrol records queued in the local database to the server, from one process-wide object
 * whose start call supplies the DAO and application context that every later call needs. After
 * start, three coroutines share one IO scope: a loop that drains every LOOP_INTERVAL_MS, a single
 * early drain after INITIAL_DELAY_MS, and one running observeConnectivity; kick, drainNow and
 * retryDeadLettered reach the same drainOnce. Each pass holds drainMutex, reads one timestamp and
 * works through scans, closes, GPS points and photos in turn, sending a legacy or V2 request
 * depending on whether the row carries an officer session. A failed row gets its retry state from
 * SyncBackoff, while an HTTP 401 ends only the current stage.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context

import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolCloseV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolGpsSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitRequest
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitTaskDto
import uk.co.dorvevan.cis.cis.next.data.model.PatrolScanSubmitV2Request
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.network.NetworkModule
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PatrolDao
import uk.co.dorvevan.cis.cis.next.widgets.PendingSyncStatusWidget

/**
 * Drains the queued patrol records to the server in submission order:
 * scans (to obtain their server id), then closes, then GPS points, then
 * photos (which need the server scan id). All passes go through
 * [drainMutex], so they never drain concurrently.
 */
object PatrolSyncManager {

    /**
     * Set only by start; kick, drainNow and retryDeadLettered check started first because touching
     * these lateinit fields before start would throw.
     */
    internal lateinit var dao: PatrolDao
    internal lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings, so an uncaught failure in
     * a retry launch does not stop the drain loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes start run once: later calls return at once and keep the first DAO and context.
     */
    private var started = false

    private val repository = PatrolRepository()
    /**
     * Built once and reused, because Gson needs the element type to read a JSON array into a List
     * of PatrolScanSubmitTaskDto.
     */
    private val taskListType: Type =
        TypeToken.getParameterized(List::class.java, PatrolScanSubmitTaskDto::class.java).type
    /**
     * Held for the whole pass, so a kick arriving during the loop's pass waits and then runs its
     * own full pass.
     */
    private val drainMutex = Mutex()

    internal const val INITIAL_DELAY_MS = 5_000L
    internal const val LOOP_INTERVAL_MS = 20_000L

    fun start(dao: PatrolDao, context: Context) {
        if (started) return
        started = true
        this.dao = dao
        // Keeps the application context rather than the caller's, so this long-lived object does
        // not hold on to an activity.
        this.appContext = context.applicationContext

        scope.launch {
            while (true) {
                // The wait comes before each pass, so the first looped pass runs 20 s after start
                // and then every 20 s after the previous pass ends.
                delay(LOOP_INTERVAL_MS)
                try {
                    drainOnce()
                } catch (e: Exception) {
                    // Never let a failing pass end the loop.
                }
            }
        }

        scope.launch {
            // Covers the startup gap: one pass at 5 s instead of waiting 20 s for the loop.
            delay(INITIAL_DELAY_MS)
            try { drainOnce() } catch (e: Exception) { }
        }

        // Drain as soon as the device is back online.
        scope.launch { observeConnectivity() }
    }

    /** Run a drain pass on the IO scope without waiting for it to finish. */
    fun kick() {
        if (!started) return
        // Also ask the background worker to run soon.
        PatrolSyncWorker.requestSoon(appContext)
        // Failures are swallowed, so a failed pass only waits for the next trigger.
        scope.launch { try { drainOnce() } catch (e: Exception) { } }
    }

    /** Suspends until a drain pass has finished. */
    suspend fun drainNow() {
        if (!started) return
        drainOnce()
    }

    /**
     * One drain pass. Skipped when offline. Failures of individual rows
     * are recorded per row with backoff.
     */
    internal suspend fun drainOnce() {
        // Checked outside the lock, so an offline call returns at once without waiting on a
        // running pass and without refreshing the widget.
        if (!ConnectivityObserver.isOnline.value) return
        drainMutex.withLock {
            // One timestamp for the whole pass: it picks which rows are due, and every failure in
            // the pass computes its backoff from it.
            val now = System.currentTimeMillis()
            // Scans go first because markScanSubmitted stores the server id that drainPhotos needs
            // later in the same pass.
            drainScans(now)
            drainCloses(now)
            drainGps(now)
            drainPhotos(now)
        }
        // Refresh the home-screen widget once the pass is done.
        PendingSyncStatusWidget.refresh(appContext)
    }

    /**
     * Only a Retrofit HttpException with status 401 counts; other HTTP codes and network errors go
     * through backoff.
     */
    private fun isUnauthorized(e: Exception) =
        e is HttpException && e.code() == 401

    private suspend fun drainScans(now: Long) {
        // Only rows the DAO reports as due at now are returned, so rows still in backoff wait for
        // a later pass.
        for (scan in dao.getUnsubmittedScans(now)) {
            try {
                // A null tasksJson sends Tasks as null rather than an empty list.
                val tasks = scan.tasksJson?.let { NetworkModule.gson.fromJson<List<PatrolScanSubmitTaskDto>>(it, taskListType) }
                // Only the file names of photos that are not task photos
                // are sent with the scan.
                val pendingPhotoFiles =
                    dao.getPendingPhotosForScan(scan.id).filter { !it.isTaskPhoto }.map { it.fileName }.ifEmpty { null }
                // A null or blank session, for example "", selects the legacy request, which sends
                // UserID; otherwise the V2 request sends OfficerSession and RunId instead.
                val id = if (scan.officerSession.isNullOrBlank()) {
                    repository.submitScanLegacy(
                        PatrolScanSubmitRequest(
                            AppDbID = scan.id,
                            UserID = scan.userId,
                            PatrolId = scan.patrolId,
                            StartedOn = scan.startedOn,
                            ScanTime = scan.scanTime,
                            CompletedOn = scan.completedOn,
                            PatrolCheckPointId = scan.patrolCheckPointId,
                            Notes = scan.notes,
                            Lat = scan.lat,
                            Lng = scan.lng,
                            DeviceID = scan.deviceId,
                            TagId = scan.tagId,
                            TagName = scan.tagName,
                            PhotoNames = pendingPhotoFiles,
                            Tasks = tasks,
                            AppVersion = scan.appVersion,
                            PatrolDutyOccurrenceId = scan.patrolDutyOccurrenceId
                        )
                    )
                } else {
                    repository.submitScan(
                        PatrolScanSubmitV2Request(
                            OfficerSession = scan.officerSession,
                            AppDbID = scan.id,
                            PatrolId = scan.patrolId,
                            StartedOn = scan.startedOn,
                            ScanTime = scan.scanTime,
                            CompletedOn = scan.completedOn,
                            PatrolCheckPointId = scan.patrolCheckPointId,
                            Notes = scan.notes,
                            Lat = scan.lat,
                            Lng = scan.lng,
                            DeviceID = scan.deviceId,
                            TagId = scan.tagId,
                            TagName = scan.tagName,
                            PhotoNames = pendingPhotoFiles,
                            Tasks = tasks,
                            AppVersion = scan.appVersion,
                            PatrolDutyOccurrenceId = scan.patrolDutyOccurrenceId,
                            RunId = scan.runId,
                        )
                    )
                }
                // Stores the id returned by the server; drainPhotos skips any scan without one.
                dao.markScanSubmitted(scan.id, id)
            } catch (e: Exception) {
                // Returns without recording a failure, so this scan and all later ones keep their
                // attempt counts and are tried again next pass; the close, GPS and photo stages
                // still run.
                if (isUnauthorized(e)) return
                // Works from the stored attempt count, and the result may dead-letter the row so
                // that it is no longer returned as due.
                val f = SyncBackoff.onFailure(scan.attemptCount, now)
                dao.recordScanFailure(scan.id, f.attemptCount, SyncBackoff.describe(e), f.nextAttemptAt, f.deadLettered)
            }
        }
    }

    private suspend fun drainCloses(now: Long) {
        for (close in dao.getUnsubmittedCloses(now)) {
            try {
                // The V2 close sends the session and RunId but neither UserID nor PIN.
                if (close.officerSession.isNullOrBlank()) {
                    repository.closePatrolLegacy(
                        PatrolCloseRequest(
                            UserID = close.userId,
                            PatrolId = close.patrolId,
                            Time = close.time,
                            DeviceID = close.deviceId,
                            PIN = close.pin,
                            PatrolDutyOccurrenceId = close.patrolDutyOccurrenceId,
                            Notes = close.closeNotes
                        )
                    )
                } else {
                    repository.closePatrol(
                        PatrolCloseV2Request(
                            OfficerSession = close.officerSession,
                            PatrolId = close.patrolId,
                            Time = close.time,
                            DeviceID = close.deviceId,
                            PatrolDutyOccurrenceId = close.patrolDutyOccurrenceId,
                            Notes = close.closeNotes,
                            RunId = close.runId,
                        )
                    )
                }
                // Only reached when the call above returned without throwing.
                dao.markCloseSubmitted(close.id)
            } catch (e: Exception) {
                if (isUnauthorized(e)) return
                val f = SyncBackoff.onFailure(close.attemptCount, now)
                dao.recordCloseFailure(close.id, f.attemptCount, SyncBackoff.describe(e), f.nextAttemptAt, f.deadLettered)
            }
        }
    }

    private suspend fun drainGps(now: Long) {
        for (point in dao.getUnsubmittedGps(now)) {
            try {
                if (point.officerSession.isNullOrBlank()) {
                    repository.submitGpsLegacy(
                        PatrolGpsSubmitRequest(
                            UserID = point.userId,
                            PatrolId = point.patrolId,
                            Time = point.time,
                            Lat = point.lat,
                            Lng = point.lng,
                            DeviceID = point.deviceId
                        )
                    )
                } else {
                    repository.submitGps(
                        PatrolGpsSubmitV2Request(
                            OfficerSession = point.officerSession,
                            PatrolId = point.patrolId,
                            Time = point.time,
                            Lat = point.lat,
                            Lng = point.lng,
                            DeviceID = point.deviceId
                        )
                    )
                }
                dao.markGpsSubmitted(point.id)
            } catch (e: Exception) {
                if (isUnauthorized(e)) return
                val f = SyncBackoff.onFailure(point.attemptCount, now)
                dao.recordGpsFailure(point.id, f.attemptCount, SyncBackoff.describe(e), f.nextAttemptAt, f.deadLettered)
            }
        }
    }

    private suspend fun drainPhotos(now: Long) {
        // Photos only go out once their scan has its server id.
        val candidates = dao.getSubmittedScansWithPendingPhotos(now)
        for (scan in candidates) {
            // Defends against a candidate without a server id; such a scan is skipped for this
            // pass.
            val serverId = scan.serverScanId ?: continue
            for (photo in dao.getPendingPhotosForScanDue(scan.id, now)) {
                try {
                    val file = File(photo.filePath)
                    if (!file.exists()) {
                        // A missing file cannot succeed on retry, so the photo is dead-lettered at
                        // once with a fixed attempt count instead of going through backoff.
                        dao.recordPhotoFailure(photo.id, 20, "Photo file missing on device", now, dead = true)
                        continue
                    }
                    // The scan's session is passed through even when null, so the repository picks
                    // how to authenticate the upload.
                    repository.uploadPhoto(scan.patrolId, serverId, file, scan.officerSession)
                    dao.markPhotoUploaded(photo.id)
                } catch (e: Exception) {
                    // Returns from the whole photo stage, not just this scan, so photos of later
                    // scans also wait for the next pass.
                    if (isUnauthorized(e)) return
                    val f = SyncBackoff.onFailure(photo.attemptCount, now)
                    dao.recordPhotoFailure(photo.id, f.attemptCount, SyncBackoff.describe(e), f.nextAttemptAt, f.deadLettered)
                }
            }
        }
    }

    /** Retry-now for dead-lettered items. */
    fun retryDeadLettered() {
        if (!started) return
        // Runs on the IO scope because the reset calls are suspending DAO writes.
        scope.launch {
            dao.resetDeadLetteredScans()
            dao.resetDeadLetteredCloses()
            dao.resetDeadLetteredGps()
            dao.resetDeadLetteredPhotos()
            // Runs after all four resets, so the pass it starts sees every reset row as due; kick
            // also asks PatrolSyncWorker to run soon.
            kick()
        }
    }
}
