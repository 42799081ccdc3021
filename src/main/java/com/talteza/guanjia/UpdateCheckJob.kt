/*
 * Runs the update check off the main thread for the job scheduler. A thrown exception is reported
 * as a failure, so the job is retried under its backoff policy.
 */
package com.talteza.guanjia

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class UpdateCheckJob : JobService() {
    private val executor = Executors.newSingleThreadExecutor()
    private var task: Future<*>? = null

    override fun onStartJob(params: JobParameters): Boolean {
        task = executor.submit {
            val failed = try {
                UpdateScheduler.check(this)
                false
            } catch (e: Exception) { true }
            // This is skipped after onStopJob cancels the task, because the system has already
            // stopped the job.
            if (!Thread.currentThread().isInterrupted) jobFinished(params, failed)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel(true)
        return true
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
