/*
 * Runs one StepMonitor.sample per WorkManager execution, reporting success, or asking WorkManager
 * to retry whenever sample throws.
 */
package dev.dranotia.steps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class StepWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try { StepMonitor.sample(applicationContext); Result.success() } catch (_: Exception) { Result.retry() }
}
