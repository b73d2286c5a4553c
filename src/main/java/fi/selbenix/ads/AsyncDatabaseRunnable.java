package fi.selbenix.ads;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run against the event database on its background thread.
 */
interface AsyncDatabaseRunnable {
    void run(SQLiteDatabase database);
}
