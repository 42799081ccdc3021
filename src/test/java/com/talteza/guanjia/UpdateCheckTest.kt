package com.talteza.guanjia

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shadows give the tests the scheduled alarms and the posted notices.
     */
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val jobs = context.getSystemService(JobScheduler::class.java)
    private val notices = shadowOf(context.getSystemService(NotificationManager::class.java))
    private var server: ReleaseServer? = null

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty("guanjia.update.base")
    }

    private fun release(tag: String, draft: Boolean = false, prerelease: Boolean = false) =
        JSONObject().put("tag_name", tag).put("draft", draft).put("prerelease", prerelease)

    /**
     * Starts a fresh server, so tests that serve twice stop the first server beforehand.
     */
    private fun serve(vararg releases: JSONObject) {
        server = ReleaseServer(JSONArray(releases.toList()))
        System.setProperty("guanjia.update.base", server!!.start())
    }

    private fun fireAlarm() {
        // single() fails unless exactly one alarm is scheduled; idling the main looper runs the
        // work the receiver posted.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, since the job may finish off the test
     * thread; callers then assert isJobFinished themselves.
     */
    private fun runJob() = shadowOf(Robolectric.setupService(UpdateCheckJob::class.java).apply {
        onStartJob(ReflectionHelpers.callConstructor(JobParameters::class.java))
    }).apply { repeat(100) { if (!isJobFinished) Thread.sleep(100) } }

    /**
     * Null when no notice with id 1014 was posted.
     */
    private fun title() = notices.getNotification(1014)?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun alarmQueuesJobThatPostsNotice() {
        UpdateScheduler.configure(context, true, "github", "1.2.0")
        val at = alarms.scheduledAlarms.single().triggerAtTime
        val now = System.currentTimeMillis()
        val time = Calendar.getInstance().apply { timeInMillis = at }
        // The alarm lands on 9:00 or 21:00, on a whole minute, within the next 12 hours; at 10:30,
        // for example, the next slot is 21:00.
        assertTrue(time.get(Calendar.HOUR_OF_DAY) in listOf(9, 21) && time.get(Calendar.MINUTE) == 0)
        assertEquals(0L, at % 60_000)
        assertTrue(at > now && at <= now + 12 * 3_600_000)
        fireAlarm()
        // One alarm remains after firing, so the next slot is armed again.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.getPendingJob(UpdateScheduler.JOB).networkType)
        serve(release("v1.3.0"))
        val job = runJob()
        assertTrue(job.isJobFinished)
        assertFalse(job.isRescheduleNeeded)
        assertEquals("general_notice", notices.getNotification(1014).channelId)
        assertEquals("发现新版本 V1.3.0", title())
    }

    @Test
    fun disablingClearsAlarmAndQueuedJob() {
        UpdateScheduler.configure(context, true, "github", "1.2.0")
        fireAlarm()
        UpdateScheduler.configure(context, false, "github", "1.2.0")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB))
    }

    @Test
    fun bootOnlyRearmsAndDisabledAlarmQueuesNothing() {
        // After a reboot the setting is kept and the alarm is gone.
        context.getSharedPreferences("update_schedule", 0).edit().putBoolean("enabled", true).commit()
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alarms.scheduledAlarms.size)
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB))
        UpdateScheduler.configure(context, false, "github", "1.2.0")
        // A late alarm after disabling must queue nothing.
        UpdateAlarmReceiver().onReceive(context, Intent(context, UpdateAlarmReceiver::class.java))
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB))
    }

    @Test
    fun giteeTakesHighestStableTagByNumber() {
        serve(release("v2.0.0", draft = true), release("v1.11.0", prerelease = true),
            release("v1.9.0"), release("v1.10.0"))
        UpdateScheduler.configure(context, true, "gitee", "1.2.0")
        UpdateScheduler.check(context)
        assertEquals("发现新版本 V1.10.0", title())
    }

    @Test
    fun noNoticeForSameVersionOrNoRelease() {
        // "v1.3" against "1.3.0" counts as the same version, so no notice is posted.
        serve(release("v1.3"))
        UpdateScheduler.configure(context, true, "github", "1.3.0")
        UpdateScheduler.check(context)
        server!!.stop()
        serve()
        UpdateScheduler.check(context)
        assertTrue(notices.allNotifications.isEmpty())
    }

    @Test
    fun failedCheckAsksForRetry() {
        serve()
        // Stopping the server leaves the property pointing at a closed port, so the request fails.
        server!!.stop()
        UpdateScheduler.configure(context, true, "github", "1.2.0")
        assertTrue(runJob().isRescheduleNeeded)
    }
}
