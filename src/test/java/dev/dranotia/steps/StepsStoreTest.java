/*
 * Tests the StepsStore plugin and plugin registration against a freshly booted app for each test.
 * Every call goes through Start.settle, just as in the start. resolve asserts that the call gave a
 * result, using describe as the failure message so that a rejection shows its reason. reject
 * compares only the error message. days returns the snapshot's days as JSON text, so the row order
 * and the key order within each row are both part of what is compared.
 */
package dev.dranotia.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StepsStoreTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = Start.boot().get();
    }

    private PluginCall call(String target, String options) throws Exception {
        return Start.settle(activity, target, new JSObject(options));
    }

    private JSObject resolve(String target, String options) throws Exception {
        PluginCall call = call(target, options);
        // describe goes into the failure message, so a rejected call shows its message and code.
        assertNotNull(Start.describe(call), call.getResult());
        return call.getResult();
    }

    private String days() throws Exception {
        return resolve("StepsStore.snapshot", "{}").getJSONArray("days").toString();
    }

    private void reject(String message, String target, String options) throws Exception {
        assertEquals(message, call(target, options).getErrorMessage());
    }

    @Test
    public void startRegistersFourPluginsWithTheAppsResources() {
        // The names the bridge registers the plugins under. A plugin registered under another name
        // would make getPlugin return null here.
        for (String name : new String[] {"StepsStore", "Tracking", "StepHistory", "ApkUpdates"}) {
            assertNotNull(name, activity.getPlugin(name));
        }
        assertEquals("Steps", activity.getString(R.string.app_name));
    }

    @Test
    public void saveDayStoresAHealthRowAndASampleAndRejectsBadInput() throws Exception {
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":4200}");
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":4300}");
        // The second save for the same date replaces the first: one row with 4300, from source
        // health.
        assertEquals("[{\"date\":\"2026-03-01\",\"steps\":4300,\"source\":\"health\"}]",
                days());
        // Every save also adds a sample, even when it replaces the day's row, so there are two.
        assertEquals(2, resolve("StepsStore.activitySnapshot", "{}").getJSONArray("samples").length());
        // An impossible date, a negative count and a fractional count all reject with the same
        // message.
        reject("Invalid daily step count", "StepsStore.saveDay", "{\"date\":\"2026-13\",\"steps\":1}");
        reject("Invalid daily step count", "StepsStore.saveDay", "{\"date\":\"2026-03-02\",\"steps\":-1}");
        reject("Invalid daily step count", "StepsStore.saveDay", "{\"date\":\"2026-03-02\",\"steps\":1.5}");
    }

    @Test
    public void saveDayKeepsAManualCountButRecordsTheSample() throws Exception {
        resolve("StepsStore.importHistory", "{\"days\":[{\"date\":\"2026-03-01\",\"steps\":100}]}");
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":4200}");
        // A manual row from importHistory wins over a later save, so the day stays at 100.
        assertEquals("[{\"date\":\"2026-03-01\",\"steps\":100,\"source\":\"manual\"}]",
                days());
        // The refused count is still kept as a sample, so 4200 appears among the samples.
        assertEquals(4200, resolve("StepsStore.activitySnapshot", "{}").getJSONArray("samples").getJSONObject(0).getInt("steps"));
    }

    @Test
    public void snapshotListsNewestFirstWithTheSavedSessionAndSaveSessionClearsIt() throws Exception {
        resolve("StepsStore.saveDay", "{\"date\":\"2026-02-28\",\"steps\":1}");
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":2}");
        resolve("StepsStore.saveSession", "{\"session\":{\"date\":\"2026-03-01\",\"turnaround\":3000}}");
        JSObject snapshot = resolve("StepsStore.snapshot", "{}");
        // Days come newest first, so 2026-03-01 comes before 2026-02-28.
        assertEquals("2026-03-01", snapshot.getJSONArray("days").getJSONObject(0).getString("date"));
        assertEquals(3000, snapshot.getJSONObject("returnSession").getInt("turnaround"));
        // Saving with no session clears the saved one, so the snapshot no longer has
        // returnSession.
        resolve("StepsStore.saveSession", "{}");
        assertNull(resolve("StepsStore.snapshot", "{}").opt("returnSession"));
    }

    @Test
    public void snapshotRejectsAnUnparsableSavedSession() throws Exception {
        // The first call has the app create steps.db and its state table, so the raw insert has a
        // table to write to.
        resolve("StepsStore.snapshot", "{}");
        try (SQLiteDatabase db = activity.openOrCreateDatabase("steps.db", Context.MODE_PRIVATE, null)) {
            // The saved session is read from the state row keyed 'return', so an unparsable value
            // there makes the snapshot reject.
            db.execSQL("INSERT INTO state(key,value) VALUES('return','not json')");
        }
        reject("Invalid saved session", "StepsStore.snapshot", "{}");
    }

    @Test
    public void openSettingsOpensTheAppsDetailsPage() throws Exception {
        resolve("StepsStore.openSettings", "{}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The details page is chosen by a "package:" URI built from the app's own package name.
        assertEquals("package:dev.dranotia.steps", intent.getDataString());
    }

    @Test
    public void commitActivityBumpsTheRevisionAndDropsFoldedSamplesOnly() throws Exception {
        // Trace: the revision starts at 0. Two saves add two samples, and first is the id of the
        // older one. A commit at revision 0 through that id stores the state with n 7, raises the
        // revision to 1 and drops only samples up to that id. The sample with 2 steps remains.
        JSObject empty = resolve("StepsStore.activitySnapshot", "{}");
        assertEquals(0, empty.getInt("revision"));
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":1}");
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":2}");
        long first = resolve("StepsStore.activitySnapshot", "{}").getJSONArray("samples").getJSONObject(0).getLong("id");
        resolve("StepsStore.commitActivity", "{\"revision\":0,\"throughId\":" + first + ",\"state\":{\"version\":1,\"n\":7}}");
        JSObject after = resolve("StepsStore.activitySnapshot", "{}");
        assertEquals(1, after.getInt("revision"));
        assertEquals(7, after.getJSONObject("state").getInt("n"));
        JSONArray samples = after.getJSONArray("samples");
        assertEquals(1, samples.length());
        assertEquals(2, samples.getJSONObject(0).getInt("steps"));
    }

    @Test
    public void commitActivityWithAStaleRevisionConflictsAndChangesNothing() throws Exception {
        resolve("StepsStore.saveDay", "{\"date\":\"2026-03-01\",\"steps\":1}");
        // Without throughId, the commit still stores the state and raises the revision but drops
        // no samples, which is why one sample remains below.
        resolve("StepsStore.commitActivity", "{\"revision\":0,\"state\":{\"version\":1,\"n\":1}}");
        // Revision 0 is now stale, so the call fails with ACTIVITY_CONFLICT. Its throughId and
        // state change nothing.
        PluginCall stale = call("StepsStore.commitActivity", "{\"revision\":0,\"throughId\":99,\"state\":{\"version\":1,\"n\":2}}");
        assertEquals("ACTIVITY_CONFLICT", stale.getErrorCode());
        JSObject after = resolve("StepsStore.activitySnapshot", "{}");
        assertEquals(1, after.getInt("revision"));
        assertEquals(1, after.getJSONObject("state").getInt("n"));
        assertEquals(1, after.getJSONArray("samples").length());
        // Even at the current revision, state with version 2 is refused.
        reject("Invalid activity state", "StepsStore.commitActivity", "{\"revision\":1,\"state\":{\"version\":2}}");
    }

    @Test
    public void importHistoryStoresManualRowsAllOrNothing() throws Exception {
        resolve("StepsStore.saveDay", "{\"date\":\"2026-02-27\",\"steps\":900}");
        // Import replaces the health row of 900 with a manual row of 100 and adds 2026-02-26,
        // which gives two manual rows.
        resolve("StepsStore.importHistory", "{\"days\":[{\"date\":\"2026-02-27\",\"steps\":100},{\"date\":\"2026-02-26\",\"steps\":50}]}");
        assertEquals("[{\"date\":\"2026-02-27\",\"steps\":100,\"source\":\"manual\"},{\"date\":\"2026-02-26\",\"steps\":50,\"source\":\"manual\"}]",
                days());
        // Today in the default zone. Importing today must fail, so history covers past days only.
        String today = LocalDate.now().toString();
        for (String bad : new String[] {
                "[{\"date\":\"2026-01-01\",\"steps\":1},{\"date\":\"2026-01-01\",\"steps\":2}]",
                "[{\"date\":\"2026-01-01\",\"steps\":1},{\"date\":\"2026-01-02\",\"steps\":12.5}]",
                "[{\"date\":\"2026-01-01\",\"steps\":1},{\"date\":\"" + today + "\",\"steps\":3}]"}) {
            reject("Invalid history data", "StepsStore.importHistory", "{\"days\":" + bad + "}");
        }
        assertEquals(2, resolve("StepsStore.snapshot", "{}").getJSONArray("days").length());
    }
}
