/*
 * On boot, reads the saved "return" state from steps.db and restarts ReturnService only when that
 * state's date equals today's local date, so a session from an earlier day is not resumed.
 */
package dev.dranotia.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.time.LocalDate
import org.json.JSONObject

class RestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        try {
            // A missing state table makes the query throw, which the catch below absorbs.
            val value = context.openOrCreateDatabase("steps.db", Context.MODE_PRIVATE, null).use { database ->
                database.rawQuery("SELECT value FROM state WHERE key='return'", null).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }
            val state = value?.let(::JSONObject)
            // Null state or a date from another day skips the restart.
            if (state?.optString("date") == LocalDate.now().toString()) {
                // Starting in the foreground fits ReturnService, which calls startForeground in
                // onCreate.
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, ReturnService::class.java),
                )
            }
        } catch (_: Exception) {
            // Restoring the session at boot is best-effort.
        }
    }
}
