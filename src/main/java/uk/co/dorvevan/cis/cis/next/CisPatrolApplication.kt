package uk.co.dorvevan.cis.cis.next

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import uk.co.dorvevan.cis.cis.next.data.device.InstallId
import uk.co.dorvevan.cis.cis.next.data.forms.DutyManagerDraftStore
import uk.co.dorvevan.cis.cis.next.data.forms.FormsPhotoFiles
import uk.co.dorvevan.cis.cis.next.data.logs.AppLogs
import uk.co.dorvevan.cis.cis.next.data.model.DutyManagerVersion
import uk.co.dorvevan.cis.cis.next.data.network.ConnectivityObserver
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolSyncManager
import uk.co.dorvevan.cis.cis.next.data.patrol.PatrolSyncWorker
import uk.co.dorvevan.cis.cis.next.data.patrol.db.PatrolDatabase
import uk.co.dorvevan.cis.cis.next.notifications.PatrolDutyNotifications

/**
 * Built on first access, which PatrolSyncManager.start in onCreate triggers.
 */
open class CisPatrolApplication : Application(), Configuration.Provider {
    val database: PatrolDatabase by lazy { PatrolDatabase.build(this) }

    // WorkManager initialises on demand from this configuration, so no start-up provider is
    // needed in the manifest.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Initialised first because the crash handler installed next writes through AppLogs.
        AppLogs.init(this)
        installCrashLogger()
        // Resolve the device install id.
        InstallId.init(this)
        // Start watching connectivity.
        ConnectivityObserver.start(this)
        // Start the patrol sync manager.
        PatrolSyncManager.start(database.patrolDao(), this)
        // Schedule the periodic WorkManager sync.
        PatrolSyncWorker.ensurePeriodic(this)

        // Housekeeping: sweep Duty Manager photo files that are no
        // longer referenced by any persisted draft. Runs off the main
        // thread so file I/O doesn't block `onCreate`.
        CoroutineScope(Dispatchers.IO).launch {
            val drafts = DutyManagerDraftStore(this@CisPatrolApplication)
            // Versions with no saved draft are dropped. If none exist, the referenced set is
            // empty.
            val kept = DutyManagerVersion.entries.mapNotNull { drafts.load(it) }
            // A set, so a file used by several drafts or answers is listed once.
            val referenced = kept.flatMap { d ->
                d.questionAnswers.flatMap { it.photoFiles } + d.logPhotos +
                    listOfNotNull(d.securityStaffSignFile, d.dutyManagerSignFile)
            }.toSet()
            FormsPhotoFiles.sweepOld(this@CisPatrolApplication, referenced)
        }

        // Notification channel for duty occurrence alerts.
        PatrolDutyNotifications.ensureChannel(this)
    }

    /**
     * Chain a process-wide uncaught exception handler that writes a single
     * error line to the app log before delegating to the previous handler.
     */
    private fun installCrashLogger() {
        // Captured before replacing the handler so the new handler can delegate to it. Any crash
        // then still follows its normal path.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Logs synchronously because the process may end as soon as the handler returns.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLogs.logErrorBlocking(
                "Crash",
                "${throwable.javaClass.simpleName}: ${throwable.message ?: "no message"}",
            )
            // With no previous handler, nothing runs after the log line.
            previous?.uncaughtException(thread, throwable)
        }
    }
}
