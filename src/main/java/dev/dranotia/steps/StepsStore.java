/*
 * Exposes a Capacitor plugin that keeps daily step counts and saved JSON state in a local SQLite
 * database. Day rows are keyed by date and tagged 'health' or 'manual'; health writes only create
 * or update health rows, so a manual count for a date is kept. The state table holds a return
 * session under 'return' and an activity state under 'activity:v1' with a revision counter, so
 * stale commits are refused. Every plugin method uses the helper created in load(), while
 * importHealthDays opens its own helper and works without a plugin instance.
 */
package dev.dranotia.steps;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@CapacitorPlugin(name = "StepsStore")
public class StepsStore extends Plugin {
    /**
     * Assigned in load(); every plugin method reads it, so they rely on load() having run first.
     */
    private Database database;

    @Override
    public void load() {
        database = new Database(getContext());
    }

    @PluginMethod
    public void saveDay(PluginCall call) {
        String date = call.getString("date");
        Integer steps = call.getInt("steps");
        // Only the shape of the date is checked here: four digits, two, two, separated by dashes.
        // Steps must be present and not negative.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || steps == null || steps < 0) {
            call.reject("Invalid daily step count");
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        // The insert is ignored when a row for the date already exists. The update below then
        // touches only health rows, so a manual row keeps its count: a manual 5000 stays 5000
        // after saveDay sends 7000.
        db.execSQL("INSERT OR IGNORE INTO days(date,steps,source) VALUES(?,?,'health')", new Object[]{date, steps});
        db.execSQL("UPDATE days SET steps=? WHERE date=? AND source='health'", new Object[]{steps, date});
        // Runs after the day write and outside any transaction, on the same database handle.
        ActivitySamples.record(db, date, steps, System.currentTimeMillis());
        call.resolve();
    }

    @PluginMethod
    public void snapshot(PluginCall call) {
        JSArray days = new JSArray();
        // Returns days newest first.
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT date,steps,source FROM days ORDER BY date DESC", null)) {
            while (c.moveToNext()) {
                JSObject day = new JSObject();
                day.put("date", c.getString(0));
                day.put("steps", c.getInt(1));
                day.put("source", c.getString(2));
                days.put(day);
            }
        }
        JSObject result = new JSObject();
        result.put("days", days);
        // This is the row that saveSession writes or deletes.
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT value FROM state WHERE key='return'", null)) {
            if (c.moveToFirst()) {
                // A stored value that fails to parse rejects the whole snapshot rather than
                // returning the days without the session.
                try { result.put("returnSession", new JSObject(c.getString(0))); }
                catch (Exception error) { call.reject("Invalid saved session", error); return; }
            }
        }
        call.resolve(result);
    }

    @PluginMethod
    public void saveSession(PluginCall call) {
        JSObject session = call.getObject("session");
        SQLiteDatabase db = database.getWritableDatabase();
        // A null or missing session clears the saved one.
        if (session == null) db.delete("state", "key=?", new String[]{"return"});
        else {
            ContentValues values = new ContentValues();
            values.put("key", "return");
            values.put("value", session.toString());
            // Replace on conflict keeps at most one row per key.
            db.insertWithOnConflict("state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        call.resolve();
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the settings screen at this app's details page.
        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void activitySnapshot(PluginCall call) {
        SQLiteDatabase db = database.getWritableDatabase();
        JSObject result = new JSObject();
        JSArray samples = new JSArray();
        // State and samples are read inside one transaction, so the revision returned matches the
        // samples listed.
        db.beginTransaction();
        try {
            ActivitySamples.ensure(db);
            JSObject state = new JSObject();
            // With no saved row, state stays empty, which yields revision 0 and a null state.
            try (Cursor c = db.rawQuery("SELECT value FROM state WHERE key='activity:v1'", null)) {
                if (c.moveToFirst()) state = new JSObject(c.getString(0));
            }
            result.put("revision", state.optInt("revision", 0));
            result.put("state", state.optJSONObject("state"));
            try (Cursor c = db.rawQuery("SELECT id,date,steps,at FROM activity_samples ORDER BY id", null)) {
                while (c.moveToNext()) {
                    JSObject sample = new JSObject();
                    sample.put("id", c.getLong(0));
                    sample.put("date", c.getString(1));
                    sample.put("steps", c.getLong(2));
                    sample.put("at", c.getLong(3));
                    samples.put(sample);
                }
            }
            result.put("samples", samples);
            db.setTransactionSuccessful();
        } catch (Exception error) {
            call.reject("Could not read activity history", error);
            return;
        } finally { db.endTransaction(); }
        call.resolve(result);
    }

    @PluginMethod
    public void commitActivity(PluginCall call) {
        Integer revision = call.getInt("revision");
        // When omitted, throughId is 0, so only samples with id at most 0 are deleted on commit.
        Long throughId = call.getLong("throughId", 0L);
        JSObject state = call.getObject("state");
        // The state must carry version 1, and the revision must be present and not negative.
        if (revision == null || revision < 0 || throughId < 0 || state == null || state.optInt("version") != 1) {
            call.reject("Invalid activity state");
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        boolean committed = false;
        db.beginTransaction();
        try {
            ActivitySamples.ensure(db);
            int current = 0;
            try (Cursor c = db.rawQuery("SELECT value FROM state WHERE key='activity:v1'", null)) {
                if (c.moveToFirst()) current = new JSObject(c.getString(0)).optInt("revision", 0);
            }
            // Only commit when the caller saw the latest stored revision
            if (current == revision) {
                JSObject saved = new JSObject();
                // The stored revision goes up by one. If the stored revision is 3 and the caller
                // sends 3, it becomes 4; a second caller that also read 3 now sees 4 and gets a
                // conflict.
                saved.put("revision", revision + 1);
                saved.put("state", state);
                db.execSQL("INSERT OR REPLACE INTO state(key,value) VALUES('activity:v1',?)", new Object[]{saved.toString()});
                // Samples up to throughId are deleted in the same transaction as the state write,
                // so both are kept or both are rolled back.
                db.delete("activity_samples", "id<=?", new String[]{throughId.toString()});
                db.setTransactionSuccessful();
                committed = true;
            }
        } catch (Exception error) {
            // The transaction was never marked successful, so endTransaction rolls back any
            // partial writes.
            call.reject("Could not save activity history", error); return;
        } finally { db.endTransaction(); }
        // Reaching here without a commit means the revision did not match. Nothing was written,
        // and the caller gets the ACTIVITY_CONFLICT code.
        if (!committed) {
            call.reject("Activity changed. Try again.", "ACTIVITY_CONFLICT");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void importHistory(PluginCall call) {
        JSArray days = call.getArray("days");
        if (days == null) {
            call.reject("History is missing");
            return;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // Tracks the dates seen in this call so that a repeated date fails the import.
            Set<String> dates = new HashSet<>();
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                String date = day.getString("date");
                Object value = day.get("steps");
                // Steps must be a whole number from 0 to Integer.MAX_VALUE (12.5 fails because
                // 12.5 != 12). The date must parse and be before today on the device clock. Any
                // failure, including a parse exception, rolls back the whole import.
                if (!(value instanceof Number) || ((Number) value).longValue() < 0 || ((Number) value).longValue() > Integer.MAX_VALUE ||
                    ((Number) value).doubleValue() != ((Number) value).longValue() ||
                    !LocalDate.parse(date).isBefore(LocalDate.now()) || !dates.add(date))
                    throw new IllegalArgumentException("Invalid history entry");
                // Manual rows replace any existing row for the date, including a health row.
                db.execSQL("INSERT OR REPLACE INTO days(date,steps,source) VALUES(?,?,'manual')",
                    new Object[]{date, ((Number) value).longValue()});
            }
            db.setTransactionSuccessful();
        } catch (Exception error) {
            call.reject("Invalid history data", error);
            return;
        } finally {
            db.endTransaction();
        }
        call.resolve();
    }

    /**
     * Opens and closes its own helper, so it runs without the plugin. Each entry uses the same
     * insert-then-update pair as saveDay, so manual days are preserved. All entries commit in one
     * transaction.
     */
    static void importHealthDays(Context context, Map<String, Integer> days) {
        try (Database database = new Database(context)) {
            SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Map.Entry<String, Integer> day : days.entrySet()) {
                    db.execSQL("INSERT OR IGNORE INTO days(date,steps,source) VALUES(?,?,'health')",
                        new Object[]{day.getKey(), day.getValue()});
                    db.execSQL("UPDATE days SET steps=? WHERE date=? AND source='health'",
                        new Object[]{day.getValue(), day.getKey()});
                }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
    }

    /**
     * Schema version 1; onCreate runs only when the database file is first created.
     */
    private static class Database extends SQLiteOpenHelper {
        Database(Context context) { super(context, "steps.db", null, 1); }
        @Override public void onCreate(SQLiteDatabase db) {
            // The CHECK constraint rejects negative steps at the storage level as well.
            db.execSQL("CREATE TABLE IF NOT EXISTS days (date TEXT PRIMARY KEY, steps INTEGER NOT NULL CHECK(steps >= 0), source TEXT NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS state (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
}
