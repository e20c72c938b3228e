/*
 * Room queries for both log tables: inserts, newest-first reads capped at 500 rows, and prunes
 * that delete every row outside those newest 500.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AppLogsDao {
    @Insert
    suspend fun insertError(entry: ErrorLogEntity)

    /**
     * The returned Flow is re-emitted by Room whenever error_log changes.
     */
    @Query("SELECT * FROM error_log ORDER BY at_millis DESC LIMIT 500")
    fun latestErrors(): Flow<List<ErrorLogEntity>>

    @Query("DELETE FROM error_log WHERE id NOT IN (SELECT id FROM error_log ORDER BY at_millis DESC LIMIT 500)")
    suspend fun pruneErrors()

    @Insert
    suspend fun insertAudit(entry: AuditLogEntity)

    @Query("SELECT * FROM audit_log ORDER BY at_millis DESC LIMIT 500")
    fun latestAudit(): Flow<List<AuditLogEntity>>

    @Query("DELETE FROM audit_log WHERE id NOT IN (SELECT id FROM audit_log ORDER BY at_millis DESC LIMIT 500)")
    suspend fun pruneAudit()
}
