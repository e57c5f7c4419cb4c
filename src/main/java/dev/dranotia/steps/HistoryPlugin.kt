/*
 * Exposes a Capacitor method that reads daily step totals from Health Connect for the 30 days
 * before today and passes them to StepsStore. Each day is aggregated in a separate request on an
 * IO coroutine. A failure on one day is counted instead of stopping the import, and the call
 * resolves with the number of imported and failed days. Destroying the plugin cancels any import
 * still running.
 */
package dev.dranotia.steps

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "StepHistory")
class HistoryPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @PluginMethod
    fun importRecent(call: PluginCall) {
        scope.launch {
            try {
                val client = HealthConnectClient.getOrCreate(context)
                val zone = ZoneId.systemDefault()
                val today = LocalDate.now(zone)
                // Linked map keeps insertion order, so days run oldest first, keyed by
                // LocalDate.toString in ISO-8601 form.
                val imported = linkedMapOf<String, Int>()
                var failedDays = 0
                // Offset 30 is the day 30 days ago and offset 1 is yesterday, so today's partial
                // count is never imported.
                for (offset in 30 downTo 1) {
                    val day = today.minusDays(offset.toLong())
                    try {
                        // Bounds are local midnights, so a day with a daylight-saving shift spans
                        // 23 or 25 hours.
                        val result = client.aggregate(
                            AggregateRequest(
                                metrics = setOf(StepsRecord.COUNT_TOTAL),
                                timeRangeFilter = TimeRangeFilter.between(
                                    day.atStartOfDay(zone).toInstant(),
                                    day.plusDays(1).atStartOfDay(zone).toInstant(),
                                ),
                            )
                        )
                        val total = result[StepsRecord.COUNT_TOTAL]
                        // A null total means no data; such days count as neither imported nor
                        // failed, and the range check keeps toInt from overflowing.
                        if (total != null && total in 0..Int.MAX_VALUE) imported[day.toString()] = total.toInt()
                    } catch (error: CancellationException) {
                        // Rethrowing lets scope.cancel stop the loop instead of being counted as a
                        // failed day.
                        throw error
                    } catch (_: Exception) {
                        failedDays += 1
                    }
                }
                // Runs even when the map is empty.
                StepsStore.importHealthDays(context, imported)
                call.resolve(JSObject().apply {
                    put("importedDays", imported.size)
                    put("failedDays", failedDays)
                })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                call.reject("Could not import step history. Check Fit's Health Connect sharing and try again.", error)
            }
        }
    }

    override fun handleOnDestroy() {
        scope.cancel()
        super.handleOnDestroy()
    }
}
