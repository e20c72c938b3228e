package uk.co.dorvevan.cis.cis.next.data.patrol.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface PatrolDao {
    /**
     * Returns the new row id, which is the id that markScanSubmitted and recordScanFailure take.
     */
    @Insert
    suspend fun insertScan(scan: PendingPatrolScanEntity): Long

    // Newest scan first.
    @Query("SELECT * FROM pending_patrol_scan WHERE patrolId = :patrolId ORDER BY id DESC")
    fun observeScansForPatrol(patrolId: Int): Flow<List<PendingPatrolScanEntity>>

    /**
     * Only rows past their backoff window are returned. New rows default nextAttemptAt to 0, so
     * they are due on the first pass. Ordering by id fixes the upload order.
     */
    @Query("SELECT * FROM pending_patrol_scan WHERE submitted = 0 AND deadLettered = 0 AND nextAttemptAt <= :now ORDER BY id")
    suspend fun getUnsubmittedScans(now: Long): List<PendingPatrolScanEntity>

    /**
     * Setting submitted drops the row out of getUnsubmittedScans and out of observeUploadRows. The
     * server id is kept on the row.
     */
    @Query("UPDATE pending_patrol_scan SET submitted = 1, serverScanId = :serverScanId WHERE id = :id")
    suspend fun markScanSubmitted(id: Long, serverScanId: Long)

    @Insert
    suspend fun insertClose(close: PendingPatrolCloseEntity): Long

    @Query("SELECT * FROM pending_patrol_close WHERE submitted = 0 AND deadLettered = 0 AND nextAttemptAt <= :now")
    suspend fun getUnsubmittedCloses(now: Long): List<PendingPatrolCloseEntity>

    @Query("UPDATE pending_patrol_close SET submitted = 1 WHERE id = :id")
    suspend fun markCloseSubmitted(id: Long)

    @Insert
    suspend fun insertGps(gps: PendingPatrolGpsEntity): Long

    @Query("SELECT * FROM pending_patrol_gps WHERE submitted = 0 AND deadLettered = 0 AND nextAttemptAt <= :now")
    suspend fun getUnsubmittedGps(now: Long): List<PendingPatrolGpsEntity>

    @Query("UPDATE pending_patrol_gps SET submitted = 1 WHERE id = :id")
    suspend fun markGpsSubmitted(id: Long)

    /** Un-uploaded patrol-photo rows for a queued scan, in photo order — only those past their
     *  backoff window. */
    @Query("SELECT * FROM pending_patrol_photo WHERE scanLocalId = :scanLocalId AND uploaded = 0 AND deadLettered = 0 AND nextAttemptAt <= :now ORDER BY id")
    suspend fun getPendingPhotosForScanDue(scanLocalId: Long, now: Long): List<PendingPatrolPhotoEntity>

    /** All photo rows for a scan (uploaded or not), in photo order. */
    @Query("SELECT * FROM pending_patrol_photo WHERE scanLocalId = :scanLocalId ORDER BY id")
    suspend fun getPendingPhotosForScan(scanLocalId: Long): List<PendingPatrolPhotoEntity>

    /** Queued scans already uploaded to the server while ≥1 photo is still pending and due. */
    @Query("SELECT * FROM pending_patrol_scan WHERE submitted = 1 AND deadLettered = 0 AND EXISTS (SELECT 1 FROM pending_patrol_photo WHERE pending_patrol_photo.scanLocalId = pending_patrol_scan.id AND uploaded = 0 AND deadLettered = 0 AND nextAttemptAt <= :now)")
    suspend fun getSubmittedScansWithPendingPhotos(now: Long): List<PendingPatrolScanEntity>

    @Insert
    suspend fun insertPhotos(photos: List<PendingPatrolPhotoEntity>)

    @Query("UPDATE pending_patrol_photo SET uploaded = 1 WHERE id = :id")
    suspend fun markPhotoUploaded(id: Long)

    // ── Failure bookkeeping ────────────────────────────────────────────────────────────────────────
    @Query("UPDATE pending_patrol_scan SET attemptCount = :attempts, lastError = :error, nextAttemptAt = :next, deadLettered = :dead WHERE id = :id")
    suspend fun recordScanFailure(id: Long, attempts: Int, error: String?, next: Long, dead: Boolean)

    /**
     * Like the other record*Failure updates, this overwrites attemptCount rather than incrementing
     * it. The caller must pass values from SyncBackoff.onFailure built on the row's current count.
     */
    @Query("UPDATE pending_patrol_close SET attemptCount = :attempts, lastError = :error, nextAttemptAt = :next, deadLettered = :dead WHERE id = :id")
    suspend fun recordCloseFailure(id: Long, attempts: Int, error: String?, next: Long, dead: Boolean)

    @Query("UPDATE pending_patrol_gps SET attemptCount = :attempts, lastError = :error, nextAttemptAt = :next, deadLettered = :dead WHERE id = :id")
    suspend fun recordGpsFailure(id: Long, attempts: Int, error: String?, next: Long, dead: Boolean)

    @Query("UPDATE pending_patrol_photo SET attemptCount = :attempts, lastError = :error, nextAttemptAt = :next, deadLettered = :dead WHERE id = :id")
    suspend fun recordPhotoFailure(id: Long, attempts: Int, error: String?, next: Long, dead: Boolean)

    // ── Operator visibility ────────────────────────────────────────────────────────────────────────
    /** Every not-yet-uploaded row across the four queues, newest first, carrying each row's captured
     *  time, dead-letter flag, last error, and — for a close — its notes (pin stripped). Rows without a
     *  captured time sort last. */
    @Query("""
        SELECT * FROM (SELECT 'scan' AS kind, scanTime AS capturedAt, attemptCount, lastError, deadLettered, NULL AS notes FROM pending_patrol_scan WHERE submitted = 0
        UNION ALL SELECT 'close' AS kind, time AS capturedAt, attemptCount, lastError, deadLettered, closeNotes AS notes FROM pending_patrol_close WHERE submitted = 0
        UNION ALL SELECT 'location' AS kind, time AS capturedAt, attemptCount, lastError, deadLettered, NULL AS notes FROM pending_patrol_gps WHERE submitted = 0
        UNION ALL SELECT 'photo' AS kind, NULL AS capturedAt, attemptCount, lastError, deadLettered, NULL AS notes FROM pending_patrol_photo WHERE uploaded = 0)
        ORDER BY (capturedAt IS NULL), capturedAt DESC
    """)
    /**
     * Dead-lettered rows are listed here even though the due-row queries skip them. Photo rows
     * always have a NULL capturedAt, so they sort after everything else. The Flow re-emits
     * whenever any of the four tables changes.
     */
    fun observeUploadRows(): Flow<List<PendingUploadRow>>

    /** Marks a patrol's queued scans as excluded from its progress. */
    @Query("UPDATE pending_patrol_scan SET excludedFromProgress = 1 WHERE patrolId = :patrolId")
    suspend fun excludeFromProgress(patrolId: Int)

    // ── Dead-letter recovery ───────────────────────────────────────────────────────────────────────
    @Query("UPDATE pending_patrol_scan SET deadLettered = 0, attemptCount = 0, lastError = NULL, nextAttemptAt = 0 WHERE deadLettered = 1")
    suspend fun resetDeadLetteredScans()

    @Query("UPDATE pending_patrol_close SET deadLettered = 0, attemptCount = 0, lastError = NULL, nextAttemptAt = 0 WHERE deadLettered = 1")
    suspend fun resetDeadLetteredCloses()

    @Query("UPDATE pending_patrol_gps SET deadLettered = 0, attemptCount = 0, lastError = NULL, nextAttemptAt = 0 WHERE deadLettered = 1")
    suspend fun resetDeadLetteredGps()

    @Query("UPDATE pending_patrol_photo SET deadLettered = 0, attemptCount = 0, lastError = NULL, nextAttemptAt = 0 WHERE deadLettered = 1")
    suspend fun resetDeadLetteredPhotos()

    /**
     * Runs as one transaction, so either all four queues are reset or none are. Zeroing
     * attemptCount and nextAttemptAt makes every recovered row due at once with a fresh budget of
     * MAX_ATTEMPTS failures.
     */
    @Transaction
    suspend fun resetDeadLettered() {
        resetDeadLetteredScans(); resetDeadLetteredCloses(); resetDeadLetteredGps(); resetDeadLetteredPhotos()
    }
}
