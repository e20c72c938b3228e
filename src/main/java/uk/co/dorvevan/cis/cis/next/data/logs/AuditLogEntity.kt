/*
 * Room row for one audit event; id stays 0 until Room assigns one on insert, and at_millis holds
 * epoch milliseconds.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "audit_log")
data class AuditLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "at_millis") val atMillis: Long,
    val event: String,
    val detail: String,
)
