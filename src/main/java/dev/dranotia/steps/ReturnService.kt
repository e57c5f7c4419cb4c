/*
 * Foreground service that keeps a session running. On creation it posts an ongoing notification
 * that opens MainActivity. Then, every 20 seconds, it checks StepMonitor.sessionActive and calls
 * StepMonitor.sample, and it stops itself when either reports the session is over. START_STICKY
 * asks the system to recreate the service after it is killed.
 */
package dev.dranotia.steps

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ReturnService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Channels must exist before the notification is built on SERVICE_CHANNEL.
        channels(this)
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, SERVICE_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_directions)
            .setContentTitle("Out & Back is active")
            .setContentText("Tracking your walk")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(401, notification)
        scope.launch {
            while (isActive) {
                // An exception from either StepMonitor call yields true, so a transient failure
                // keeps polling.
                val active = try {
                    // return@launch ends the whole coroutine, not just this iteration.
                    if (!StepMonitor.sessionActive(applicationContext)) { stopSelf(); return@launch }
                    StepMonitor.sample(applicationContext)
                } catch (_: Exception) { true }
                if (!active) { stopSelf(); break }
                delay(20_000)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Cancelling stops the polling loop when the service is destroyed.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
