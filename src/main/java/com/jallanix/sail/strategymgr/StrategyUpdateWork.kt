package com.jallanix.sail.strategymgr

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.jallanix.sail.logger.ALog
import java.util.concurrent.TimeUnit

/**
 * Periodic strategy update work
 *
 * Updates access strategies every 15 minutes
 */
class StrategyUpdateWork(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        ALog.getInstance().d(TAG, "<doWork> Executing scheduled strategy update")
        // Exceptions are reported as success, so WorkManager applies no backoff retry and the next
        // attempt comes from the periodic schedule.
        return try {
            AccessStrategyMgr.updateStrategies()
            Result.success()
        } catch (e: Exception) {
            ALog.getInstance().e(TAG, "<doWork> Exception occurred (will retry next period): $e")
            Result.success() // Don't retry immediately, wait for next period
        }
    }

    companion object {
        private const val TAG = "[VPN]/StrategyUpdateWork"
        private const val WORK_NAME = "strategyUpdate"

        /**
         * Enqueue periodic strategy update work
         *
         * @param context Application context
         * @param intervalMinutes Update interval in minutes (default 15)
         */
        fun enqueue(context: Context, intervalMinutes: Int = 15) {
            // WorkManager clamps periodic intervals below 15 minutes up to 15, so smaller values
            // run no more often.
            val workRequest =
                PeriodicWorkRequestBuilder<StrategyUpdateWork>(
                    intervalMinutes.toLong(),
                    TimeUnit.MINUTES,
                ).build()

            // Under KEEP, calling enqueue again with a different interval leaves the existing
            // schedule in force until cancel is called.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP, // Keep existing work if already scheduled
                    workRequest,
                )

            ALog.getInstance().d(TAG, "<enqueue> Strategy update work enqueued, interval: ${intervalMinutes}min")
        }

        /**
         * Cancel periodic strategy update work
         */
        fun cancel(context: Context) {
            // This cancels by unique name, so it stops whatever schedule enqueue created, whatever
            // its interval.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            ALog.getInstance().d(TAG, "<cancel> Strategy update work cancelled")
        }
    }
}
