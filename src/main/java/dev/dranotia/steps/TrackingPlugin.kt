/*
 * Walks the app through two permissions and then schedules background step reads, and also starts
 * and stops a foreground walk service. prepare checks activity recognition, asking through
 * Capacitor if needed, with the answer arriving in activityResult. Both paths go to
 * requestBackground, which checks Health Connect's background-read feature and permission. If the
 * permission is missing, the Health Connect screen's result returns to healthPermissionResult.
 * Every successful path ends in finishPrepare, which enqueues the periodic StepWorker and resolves
 * the original call. Health Connect queries run as coroutines on one main-thread scope that is
 * cancelled when the plugin is destroyed.
 */
package dev.dranotia.steps

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal const val CHANNEL = "steps_progress"
internal const val SERVICE_CHANNEL = "steps_session"
private const val BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

/**
 * Registers both channel IDs. Creating a channel whose ID already exists does not add a second
 * one, so this can run on every start.
 */
internal fun channels(context: Context) {
  val manager = context.getSystemService(NotificationManager::class.java)
  manager.createNotificationChannel(
    NotificationChannel(CHANNEL, "Step milestones", NotificationManager.IMPORTANCE_DEFAULT),
  )
  // Low importance lets the ongoing walk notification show without making a sound.
  manager.createNotificationChannel(
    NotificationChannel(
      SERVICE_CHANNEL,
      "Active walk",
      NotificationManager.IMPORTANCE_LOW,
    ),
  )
}

@CapacitorPlugin(
  name = "Tracking",
  permissions = [
    Permission(alias = "activity", strings = [Manifest.permission.ACTIVITY_RECOGNITION]),
  ],
)
class TrackingPlugin : Plugin() {
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Builds the Health Connect permission intent that requestBackground launches.
   */
  private val contract = PermissionController.createRequestPermissionResultContract()

  @PluginMethod
  fun prepare(call: PluginCall) {
    // When the permission is already granted, the Capacitor prompt is skipped and flow goes
    // straight to the Health Connect step.
    if (ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACTIVITY_RECOGNITION,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissionForAlias("activity", call, "activityResult")
      return
    }
    requestBackground(call)
  }

  @PermissionCallback
  fun activityResult(call: PluginCall) {
    // Reads the real permission state instead of relying on the prompt's result.
    if (ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACTIVITY_RECOGNITION,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      call.reject("Physical activity access is required.")
      return
    }
    requestBackground(call)
  }

  private fun requestBackground(call: PluginCall) {
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        val feature = client.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_IN_BACKGROUND)
        // Any status other than available rejects, even when the read permission itself could be
        // granted.
        if (feature != HealthConnectFeatures.FEATURE_STATUS_AVAILABLE) {
          call.reject("This phone does not support Health Connect background access.")
          return@launch
        }
        val granted = client.permissionController.getGrantedPermissions()
        // An existing grant skips the Health Connect screen entirely.
        if (BACKGROUND in granted) {
          finishPrepare(call)
          return@launch
        }
        // The screen's outcome comes back through healthPermissionResult with this same call.
        startActivityForResult(
          call,
          contract.createIntent(context, setOf(BACKGROUND)),
          "healthPermissionResult",
        )
      } catch (failure: Exception) {
        call.reject("Could not request background step access.", failure)
      }
    }
  }

  @ActivityCallback
  @Suppress("UNUSED_PARAMETER")
  fun healthPermissionResult(call: PluginCall?, result: ActivityResult) {
    // With no saved call there is nothing to resolve or reject, so the result is dropped.
    if (call == null) return
    scope.launch {
      try {
        val client = HealthConnectClient.getOrCreate(context)
        // Re-queries the grants instead of parsing the ActivityResult, which is why that parameter
        // goes unused.
        val granted = client.permissionController.getGrantedPermissions()
        if (BACKGROUND !in granted) {
          call.reject("Allow background access to steps in Health Connect.")
          return@launch
        }
        finishPrepare(call)
      } catch (failure: Exception) {
        call.reject("Could not check background step access.", failure)
      }
    }
  }

  private fun finishPrepare(call: PluginCall) {
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work. KEEP leaves
    // an already scheduled job untouched, so calling prepare again does not reset its timing.
    val request = PeriodicWorkRequestBuilder<StepWorker>(15, TimeUnit.MINUTES).build()
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
      "daily-steps",
      ExistingPeriodicWorkPolicy.KEEP,
      request,
    )
    call.resolve()
  }

  @PluginMethod
  fun startSession(call: PluginCall) {
    try {
      val intent = Intent(context, ReturnService::class.java)
      // Any exception thrown while starting the service becomes a rejection instead of a crash.
      ContextCompat.startForegroundService(context, intent)
      call.resolve()
    } catch (failure: Exception) {
      call.reject("Could not start return tracking.", failure)
    }
  }

  @PluginMethod
  fun stopSession(call: PluginCall) {
    // The call resolves even when the service was not running.
    context.stopService(Intent(context, ReturnService::class.java))
    call.resolve()
  }

  override fun handleOnDestroy() {
    // Cancelling first stops pending Health Connect checks from answering calls after the plugin
    // is gone.
    scope.cancel()
    super.handleOnDestroy()
  }
}
