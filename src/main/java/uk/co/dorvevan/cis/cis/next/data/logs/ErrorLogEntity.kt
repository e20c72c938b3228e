/*
 * Room row for one error; AppLogs cuts message to 2,000 characters before insert, and id is
 * assigned by Room.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "error_log")
data class ErrorLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "at_millis") val atMillis: Long,
    val source: String,
    val message: String,
)
