/*
 * Room entity holding one GPS fix per row for a patrol and user, with extra columns that track
 * submission, attempt count, last error, next attempt time and dead-lettering.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at its default of 0 with autoGenerate lets Room assign the key on insert; createdAt
 * defaults to construction time in epoch milliseconds.
 */
@Entity(tableName = "pending_patrol_gps")
data class PendingPatrolGpsEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val patrolId: Int,
    val userId: Int,
    val time: String,
    val lat: Double,
    val lng: Double,
    val deviceId: String?,
    val submitted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val officerSession: String? = null,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = 0L,
    val deadLettered: Boolean = false
)
