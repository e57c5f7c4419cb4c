/*
 * Reads today's step total from Health Connect and stores it, with milestone and return-session
 * state, in a private SQLite database through the days and state tables. sample aggregates steps
 * since local midnight, re-aggregates yesterday once per day, then in one transaction updates
 * today's row, the milestone high-water mark and any stored return session, and only afterwards
 * posts notifications. sessionActive only reads and prunes the return session that sample
 * maintains, and expects the state table to exist already.
 */
package dev.dranotia.steps

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

object StepMonitor {
    // Whether a return session for today is stored; a session from another day is removed.
    fun sessionActive(context: Context): Boolean {
        val db = context.openOrCreateDatabase("steps.db", Context.MODE_PRIVATE, null)
        try {
            val raw = db.rawQuery("SELECT value FROM state WHERE key='return'", null).use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: return false
            val session = JSONObject(raw)
            // Dates are compared as ISO local-date strings from LocalDate.toString, so a session
            // stored on an earlier day fails here and is deleted.
            val valid = session.optString("date") == LocalDate.now().toString()
            if (!valid) {
                // Session from another day — remove it
                db.delete("state", "key=?", arrayOf("return"))
                return false
            }
            return true
        } finally {
            db.close()
        }
    }

    suspend fun sample(context: Context): Boolean {
        val today = LocalDate.now().toString()
        // Local midnight in the device zone; the today and yesterday windows meet at this instant,
        // so no step falls in both.
        val startOfDay = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        val client = HealthConnectClient.getOrCreate(context)
        val response = client.aggregate(
            AggregateRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(startOfDay, Instant.now()),
            ),
        )
        // With no total in the response nothing is written and true is returned, as if a session
        // were still ongoing.
        val steps = response[StepsRecord.COUNT_TOTAL] ?: return true
        val db = context.openOrCreateDatabase("steps.db", Context.MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS days (date TEXT PRIMARY KEY, steps INTEGER NOT NULL CHECK(steps >= 0), source TEXT NOT NULL)")
            execSQL("CREATE TABLE IF NOT EXISTS state (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }
        val yesterday = LocalDate.now().minusDays(1)
        val reconciled = "reconciled:$today"
        // Refresh yesterday's health total once per day
        if (db.rawQuery("SELECT 1 FROM days WHERE date=? AND source='health' AND NOT EXISTS (SELECT 1 FROM state WHERE key=?)", arrayOf(yesterday.toString(), reconciled)).use { it.moveToFirst() }) {
            val yesterdaySteps = try {
                client.aggregate(AggregateRequest(setOf(StepsRecord.COUNT_TOTAL), TimeRangeFilter.between(yesterday.atStartOfDay(ZoneId.systemDefault()).toInstant(), startOfDay)))[StepsRecord.COUNT_TOTAL]
            } catch (_: Exception) { null }
            if (yesterdaySteps != null) {
                db.execSQL("UPDATE days SET steps=? WHERE date=? AND source='health'", arrayOf<Any>(yesterdaySteps, yesterday.toString()))
                ActivitySamples.record(db, yesterday.toString(), yesterdaySteps, System.currentTimeMillis())
                db.execSQL("INSERT OR REPLACE INTO state(key,value) VALUES(?,?)", arrayOf(reconciled, "1"))
            }
        }
        var milestonePct = 0
        var turnaroundNotify = false
        var sessionOngoing = false
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS days (date TEXT PRIMARY KEY, steps INTEGER NOT NULL CHECK(steps >= 0), source TEXT NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS state (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            // Insert-then-update keeps one row per date: a new date gets a health row, an existing
            // health row gets the current total, and a row with another source stays unchanged
            // because the update matches only source='health'.
            db.execSQL("INSERT OR IGNORE INTO days(date,steps,source) VALUES(?,?,'health')", arrayOf<Any>(today, steps))
            db.execSQL("UPDATE days SET steps=? WHERE date=? AND source='health'", arrayOf<Any>(steps, today))
            ActivitySamples.record(db, today, steps, System.currentTimeMillis())
            val milestoneKey = "milestone:$today"
            val stored = db.rawQuery("SELECT value FROM state WHERE key=?", arrayOf(milestoneKey)).use { if (it.moveToFirst()) it.getString(0).toLongOrNull() else null }
            val started = db.rawQuery("SELECT 1 FROM state WHERE key='monitor_started'", null).use { it.moveToFirst() }
            // Baseline for the milestone mark: the stored value, else 0 once any run has set
            // monitor_started, else the current steps, so on the very first run the mark starts at
            // today's total.
            val previous = stored ?: if (started) 0L else steps
            milestonePct = StepLogic.milestone(stored, steps, started)
            // The mark only rises: with 4000 stored and a revised total of 3500, 4000 is kept.
            db.execSQL("INSERT OR REPLACE INTO state(key,value) VALUES(?,?)", arrayOf(milestoneKey, maxOf(previous, steps).toString()))
            db.execSQL("INSERT OR REPLACE INTO state(key,value) VALUES('monitor_started','1')")
            val raw = db.rawQuery("SELECT value FROM state WHERE key='return'", null).use { if (it.moveToFirst()) it.getString(0) else null }
            if (raw != null) {
                val session = JSONObject(raw); var activeSoccer = 0L
                // Today's soccer steps come from the activity:v1 JSON at
                // state.sources.<today>.soccer, defaulting to 0 at any missing level, and are
                // added to steps only for the session decision.
                db.rawQuery("SELECT value FROM state WHERE key='activity:v1'", null).use { if (it.moveToFirst()) activeSoccer = JSONObject(it.getString(0)).optJSONObject("state")?.optJSONObject("sources")?.optJSONObject(today)?.optLong("soccer", 0L) ?: 0L }
                sessionOngoing = true
                // getLong throws if turnaround is absent; the transaction then ends unsuccessful,
                // rolling back today's updates too, and the exception reaches the caller.
                when (StepLogic.session(session.optString("date"), today, steps + activeSoccer, session.getLong("turnaround"), session.optBoolean("notified"))) {
                    StepLogic.SessionAction.END -> { sessionOngoing = false; db.delete("state", "key=?", arrayOf("return")) }
                    StepLogic.SessionAction.TURN -> { session.put("notified", true); db.execSQL("UPDATE state SET value=? WHERE key='return'", arrayOf(session.toString())); turnaroundNotify = true }
                    else -> {}
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction(); db.close() }
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // check.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The id is 100 plus the percentage, e.g. 50% posts id 150, so different milestones do
            // not replace each other; 100% shows the goal-reached text.
            if (milestonePct > 0) manager.notify(100 + milestonePct, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle("$steps steps").setContentText(if (milestonePct == 100) "Daily goal reached." else "$milestonePct% of your daily goal.").setAutoCancel(true).build())
            if (turnaroundNotify) manager.notify(200, NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_directions).setContentTitle("Time to head back").setContentText("$steps steps so far.").setAutoCancel(true).build())
        }
        return sessionOngoing
    }
}
