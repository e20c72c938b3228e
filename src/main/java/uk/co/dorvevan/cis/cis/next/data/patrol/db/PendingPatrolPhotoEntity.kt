/*
 * Room entity recording one photo file per row, tied to a scan through scanLocalId, with columns
 * for upload state, attempts, last error and dead-lettering.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults describe a fresh row: not uploaded, zero attempts, nextAttemptAt of 0, and an id of 0
 * that Room replaces with a generated key.
 */
@Entity(tableName = "pending_patrol_photo")
data class PendingPatrolPhotoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val scanLocalId: Long,
    val filePath: String,
    val fileName: String,
    val isTaskPhoto: Boolean = false,
    val uploaded: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val nextAttemptAt: Long = 0L,
    val deadLettered: Boolean = false
)
