package uk.co.dorvevan.cis.cis.next.data.patrol.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An offline patrol scan waiting to be uploaded to the server.
 * A scan starts its life with [submitted] = false.
 */
@Entity(tableName = "pending_patrol_scan")
data class PendingPatrolScanEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val patrolId: Int,
    val patrolName: String,
    val patrolCheckPointId: Int,
    val userId: Int,
    val tagId: String?,
    val tagName: String?,
    val notes: String?,
    val scanTime: String,
    val startedOn: String?,
    val completedOn: String?,
    val lat: Double,
    val lng: Double,
    val deviceId: String?,
    val appVersion: String?,
    val tasksJson: String?,
    val submitted: Boolean = false,
    val serverScanId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val excludedFromProgress: Boolean = false,
    // Owning duty occurrence, or null for non-duty patrols.
    val patrolDutyOccurrenceId: Long? = null,
    val officerSession: String? = null,
    val runId: String? = null,
    // Retry bookkeeping.
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = 0L,
    val deadLettered: Boolean = false,
)
