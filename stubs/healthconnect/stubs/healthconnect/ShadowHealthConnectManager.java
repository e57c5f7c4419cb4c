// Stand-in for the device's Health Connect service: answers the platform HealthConnectManager's
// insertRecords and aggregate (steps COUNT_TOTAL) from the records kept in HealthConnectDevice.
package stubs.healthconnect;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class ShadowHealthConnectManager {
    @Implementation
    protected void insertRecords(List<Record> records, Executor executor,
            OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        // Any record type but steps fails the whole insert here, where Health Connect stores many
        // types, and no write permission is checked, which Health Connect requires.
        for (Record record : records) {
            if (!(record instanceof StepsRecord)) {
                executor.execute(() -> callback.onError(new HealthConnectException(
                        HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "Only steps are kept")));
                return;
            }
        }
        for (Record record : records) HealthConnectDevice.STEPS.add((StepsRecord) record);
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(records)));
    }

    /**
     * Sums the steps of the records in the range; a record that lies partly in it counts in
     * proportion to its overlap. With no record in the range the total is absent.
     */
    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        // A LocalTimeRangeFilter, which Health Connect accepts, fails this cast.
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Instant from = range.getStartTime() == null ? Instant.MIN : range.getStartTime();
        Instant to = range.getEndTime() == null ? Instant.MAX : range.getEndTime();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        // Only the steps total can be asked for; any other aggregation type ends in an error,
        // unlike Health Connect.
        for (AggregationType<T> type : request.getAggregationTypes()) {
            if (!type.equals(StepsRecord.STEPS_COUNT_TOTAL)) {
                executor.execute(() -> callback.onError(new HealthConnectException(
                        HealthConnectException.ERROR_UNSUPPORTED_OPERATION, "Only steps are aggregated")));
                return;
            }
            double total = 0;
            List<String> origins = new ArrayList<>();
            for (StepsRecord record : HealthConnectDevice.STEPS) {
                Instant start = record.getStartTime().isAfter(from) ? record.getStartTime() : from;
                Instant end = record.getEndTime().isBefore(to) ? record.getEndTime() : to;
                if (!start.isBefore(end)) continue;
                long length = record.getEndTime().toEpochMilli() - record.getStartTime().toEpochMilli();
                total += record.getCount() * (double) (end.toEpochMilli() - start.toEpochMilli()) / length;
                origins.add(record.getMetadata().getDataOrigin().getPackageName());
            }
            if (!origins.isEmpty()) {
                results.put(type.getAggregationTypeIdentifier(),
                        new AggregateResult<>(Math.round(total)).setDataOrigins(origins));
            }
        }
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(results);
        executor.execute(() -> callback.onResult(response));
    }
}
