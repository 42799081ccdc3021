/*
 * Handles the update alarm: each delivery re-arms the next alarm, then, only when checks are
 * enabled and the intent has no action, queues the check job for when any network is up.
 */
package com.talteza.guanjia

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class UpdateAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        UpdateScheduler.schedule(context)
        if (!UpdateScheduler.enabled(context) || intent.action != null) return
        // A failed check retries after 30 minutes, with the delay growing exponentially.
        context.getSystemService(JobScheduler::class.java).schedule(
            JobInfo.Builder(UpdateScheduler.JOB, ComponentName(context, UpdateCheckJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30 * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }
}
