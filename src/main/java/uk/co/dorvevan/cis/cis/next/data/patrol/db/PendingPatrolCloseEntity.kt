package uk.co.dorvevan.cis.cis.next.data.patrol.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Pending end-patrol close queued while offline, with a `submitted` flag and per-row retry
 * bookkeeping (see SyncBackoff).
 */
@Entity(tableName = "pending_patrol_close")
data class PendingPatrolCloseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val patrolId: Int,
    val userId: Int,
    val time: String,
    val deviceId: String?,
    val pin: String,
    val submitted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val patrolDutyOccurrenceId: Long? = null,
    val closeNotes: String? = null,
    val officerSession: String? = null,
    val runId: String? = null,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = 0,
    val deadLettered: Boolean = false,
)
