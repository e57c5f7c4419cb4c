/*
 * Appends step snapshots to an SQLite table of date, non-negative step count and time; record
 * creates the table on demand.
 */
package dev.dranotia.steps;

import android.database.sqlite.SQLiteDatabase;

/** Timestamped daily step snapshots. */
public final class ActivitySamples {
    public static void ensure(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS activity_samples (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT NOT NULL, steps INTEGER NOT NULL CHECK(steps >= 0), at INTEGER NOT NULL)");
    }

    public static void record(SQLiteDatabase database, String date, long steps, long at) {
        // The idempotent CREATE lets record work on a fresh database; a negative steps value fails
        // the CHECK constraint and execSQL throws.
        ensure(database);
        database.execSQL("INSERT INTO activity_samples(date,steps,at) VALUES(?,?,?)",
                new Object[] { date, steps, at });
    }
}
