/*
 * Keeps one process-wide log database and writes error and audit rows to it. Until init runs,
 * every writer returns at once and both readers give one empty list. The async writers insert and
 * then prune on a shared IO scope, while the blocking writer only inserts, on the caller's thread.
 */
package uk.co.dorvevan.cis.cis.next.data.logs

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * App-wide error and audit logging. Call [init] once from the app entry point;
 * after that any code may call [logError]/[logPointAdded] with no wiring.
 *
 * Backed by a Room SQLite database.
 */
object AppLogs {
    /**
     * Volatile, so a database set by init on one thread is seen by writers on other threads.
     */
    @Volatile
    private var db: AppLogsDatabase? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        // A second call keeps the existing database and ignores the new context.
        if (db == null) {
            db = AppLogsDatabase.build(context.applicationContext)
        }
    }

    /** Fire-and-forget: never throws, never blocks the caller. */
    fun logError(source: String, message: String) {
        val d = db?.dao() ?: return // not initialised yet — safe to drop
        scope.launch {
            runCatching {
                d.insertError(
                    ErrorLogEntity(
                        atMillis = System.currentTimeMillis(),
                        source = source,
                        message = message.take(2_000),
                    ),
                )
                // Runs after the insert and trims the table to the newest 500 rows.
                d.pruneErrors()
            }
        }
    }

    /**
     * Blocks the caller until the insert finishes, swallows any failure, and does not prune.
     */
    fun logErrorBlocking(source: String, message: String) {
        val d = db?.dao() ?: return
        runCatching {
            runBlocking {
                d.insertError(
                    ErrorLogEntity(
                        atMillis = System.currentTimeMillis(),
                        source = source,
                        message = message.take(2_000),
                    ),
                )
            }
        }
    }

    fun logPointAdded(pointName: String, detail: String) {
        val d = db?.dao() ?: return
        scope.launch {
            runCatching {
                d.insertAudit(
                    AuditLogEntity(
                        atMillis = System.currentTimeMillis(),
                        event = "Point added: $pointName",
                        detail = detail,
                    ),
                )
                d.pruneAudit()
            }
        }
    }

    /**
     * If called before init, these return a fixed empty list that never updates, even once init
     * has run.
     */
    fun errors(): Flow<List<ErrorLogEntity>> = db?.dao()?.latestErrors() ?: flowOf(emptyList())
    fun audit(): Flow<List<AuditLogEntity>> = db?.dao()?.latestAudit() ?: flowOf(emptyList())
}
