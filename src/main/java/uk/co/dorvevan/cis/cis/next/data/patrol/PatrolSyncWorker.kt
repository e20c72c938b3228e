/*
 * Runs PatrolSyncManager.drainNow from WorkManager; the companion enqueues this worker as a unique
 * 15-minute periodic job or a unique one-shot job, both waiting for a connected network.
 */
package uk.co.dorvevan.cis.cis.next.data.patrol

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Patrol-sync worker. Holds the WorkManager wrapping logic only;
 * the actual drain lives in [PatrolSyncManager].
 */
class PatrolSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Returns success whenever drainNow completes; this method never returns retry or failure
     * itself.
     */
    override suspend fun doWork(): Result {
        PatrolSyncManager.drainNow()
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "patrol-sync-periodic"
        private const val ONE_SHOT = "patrol-sync-now"

        /**
         * Shared by both requests, so neither runs until some network connection is available.
         */
        private val connected = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Register a 15-minute periodic drain. */
        fun ensurePeriodic(context: Context) {
            val req = PeriodicWorkRequestBuilder<PatrolSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(connected)
                .build()
            // runCatching swallows any exception from WorkManager, so a failed enqueue is silently
            // dropped.
            runCatching {
                // KEEP leaves an already registered periodic job untouched, so repeated calls do
                // not reset its schedule.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.KEEP,
                    req,
                )
            }
        }

        /** Enqueue a one-shot drain once the network is connected. */
        fun requestSoon(context: Context) {
            val req = OneTimeWorkRequestBuilder<PatrolSyncWorker>()
                .setConstraints(connected)
                .build()
            runCatching {
                // KEEP ignores this request while an unfinished one-shot drain already exists
                // under the same name.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    ONE_SHOT,
                    ExistingWorkPolicy.KEEP,
                    req,
                )
            }
        }
    }
}
