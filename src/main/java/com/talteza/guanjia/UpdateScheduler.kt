/*
 * Stores update-check settings in shared preferences and drives a twice-daily cycle. schedule arms
 * a one-shot wakeup alarm whose receiver re-arms it and queues the check job. check fetches the
 * latest GitHub or Gitee release and posts a notice when its tag beats the stored version. Checks
 * stay off until configure enables them.
 */
package com.talteza.guanjia

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.talteza.guanjia.notify.NotificationHelper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object UpdateScheduler {
    const val JOB = 914
    private const val REQUEST = 914
    private const val PREFS = "update_schedule"

    fun configure(context: Context, enabled: Boolean, source: String, version: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putString("source", source)
            .putString("version", version)
            .apply()
        schedule(context)
    }

    fun enabled(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    fun schedule(context: Context) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        val intent = PendingIntent.getBroadcast(
            context, REQUEST,
            Intent(context, UpdateAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Cancelling first drops any earlier alarm for the same request code and receiver, so
        // repeated calls leave one pending alarm; when disabled, the queued job is cancelled too.
        alarm.cancel(intent)
        if (!enabled(context)) {
            context.getSystemService(JobScheduler::class.java).cancel(JOB)
            return
        }
        val now = System.currentTimeMillis()
        // Next check at 09:00 or 21:00, whichever comes first
        val calendar = Calendar.getInstance().apply {
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, 9)
            // At 10:30, 09:00 today has passed, so 21:00 today is used; at 22:00 both have passed,
            // so the day advances and the hour resets to 09:00 tomorrow.
            if (timeInMillis <= now) set(Calendar.HOUR_OF_DAY, 21)
            if (timeInMillis <= now) {
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 9)
            }
        }
        // The alarm fires once, even in idle mode, and the receiver re-arms it when it is
        // delivered.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, intent)
    }

    fun check(context: Context) {
        if (!enabled(context)) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any stored source other than github falls back to Gitee.
        val github = prefs.getString("source", "gitee") == "github"
        val url = if (github)
            "https://api.github.com/repos/example-owner/talteza_guanjia/releases/latest"
        else "https://gitee.com/api/v5/repos/example-owner/talteza_guanjia/releases?per_page=50"
        // The JVM property guanjia.update.base (e.g. http://127.0.0.1:8123) replaces scheme and host.
        val base = System.getProperty("guanjia.update.base")
        // Appending URL.file keeps the original path and query after the override base.
        val connection = URL(base?.plus(URL(url).file) ?: url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("User-Agent", "talteza-guanjia-updater")
            // A non-OK status returns normally, so the job counts it as success and does not
            // retry, while thrown I/O or JSON errors do trigger a retry.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val release = if (github) JSONObject(body)
            else {
                // Gitee returns a list, so drafts and prereleases are dropped and the highest tag
                // by compare is chosen, returning early if none remain.
                val items = JSONArray(body)
                (0 until items.length()).map { items.getJSONObject(it) }
                    .filter { !it.optBoolean("draft") && !it.optBoolean("prerelease") }
                    .maxWithOrNull { left, right ->
                        compare(left.optString("tag_name"), right.optString("tag_name"))
                    } ?: return
            }
            val remote = release.optString("tag_name").removePrefix("v").removePrefix("V")
            if (remote.isEmpty()) return
            // The stored version defaults to 0, so any tag with a positive number among its first
            // three parts counts as newer.
            if (compare(remote, prefs.getString("version", "0")!!) <= 0) return
            // This is checked again because checks may be disabled, or the job stopped, while the
            // request was in flight.
            if (!enabled(context) || Thread.currentThread().isInterrupted) return
            NotificationHelper.ensureChannels(context)
            NotificationHelper.post(
                context, 1014, "general_notice",
                "发现新版本 V$remote", "点击打开应用，查看更新说明并下载安装",
                null, false
            )
        } finally {
            connection.disconnect()
        }
    }

    // Compares the first three numeric parts of two version strings
    private fun compare(left: String, right: String): Int {
        // 1.2.3-beta gives 1, 2, 3 and v2 gives 2, 0, 0 once the missing parts are filled.
        // Non-numeric parts count as 0, so 1.2.3-beta equals 1.2.3.
        fun parts(value: String) = value.trim().removePrefix("v").removePrefix("V")
            .split('.', '+', '-').take(3).map { it.toIntOrNull() ?: 0 }
        val leftParts = parts(left)
        val rightParts = parts(right)
        repeat(3) {
            val result = leftParts.getOrElse(it) { 0 }.compareTo(rightParts.getOrElse(it) { 0 })
            if (result != 0) return result
        }
        return 0
    }
}
