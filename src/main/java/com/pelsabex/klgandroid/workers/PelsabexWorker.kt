/*
 * A WorkManager worker whose synchronous doWork only writes one debug log line and reports
 * success, so each scheduled run completes at once and is never retried.
 */
package com.pelsabex.klgandroid.workers

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class PelsabexWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    companion object {
        private const val TAG = "PelsabexWorker"
    }

    /**
     * Worker calls this on a background thread and waits for its return value.
     */
    override fun doWork(): Result {
        Log.d(TAG, "Performing long running task in scheduled job")

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }

}
