/*
 * Writes one steps record into Health Connect through the real client and blocks the calling
 * thread until the insert returns, so the start and the tests can supply step data as another app
 * would.
 */
package dev.dranotia.steps

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import java.time.Instant
import kotlinx.coroutines.runBlocking

/** The start's `health-steps` line: a steps record written through the real client, as another app would. */
object HealthSteps {
    @JvmStatic
    fun write(context: Context, start: Instant, end: Instant, count: Long) {
        runBlocking {
            HealthConnectClient.getOrCreate(context)
                .insertRecords(listOf(StepsRecord(start, null, end, null, count, Metadata.manualEntry())))
        }
    }
}
