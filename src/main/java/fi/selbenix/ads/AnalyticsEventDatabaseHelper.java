/*
 * Defines and migrates the SQLite schema that holds analytics events, which is stored in a file
 * named per app identifier. It has an events table with a nullable user token, a single-token
 * store, and separate network and ad inventory event tables. New files get every table in
 * onCreate. Older files get only the missing tables through version-gated steps in onUpgrade, and
 * a downgrade throws. Each event table has an insert trigger that caps it to the newest 10000 ids.
 * recreateDatabase deletes the file and reopens it, which rebuilds the empty schema.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

/* package */ class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {

    /* package */ static final String BASE_DATABASE_FILENAME = "richie-events.db";

    /* package */ static class Event implements BaseColumns {
        /**
         * _ID comes from BaseColumns and is the autoincrement key by which the store orders
         * uploads and deletes uploaded rows.
         */
        static final String TABLE_NAME = "EVENTS";
        /* package */ static final String COLUMN_NAME = "NAME";
        /* package */ static final String COLUMN_DATE = "DATE";
        /* package */ static final String COLUMN_PARAMETERS = "PARAMETERS";
        /* package */ static final String COLUMN_TOKEN = "TOKEN";
    }

    /* package */ static class Token implements BaseColumns {
        /* package */ static final String TABLE_NAME = "TOKENSTORE";
        /* package */ static final String COLUMN_TOKEN = "TOKEN";
    }

    /* package */ static class NetworkEvent implements BaseColumns {
        /* package */ static final String TABLE_NAME = "NETWORKEVENT";
        /* package */ static final String COLUMN_NAME = "NAME";
        /* package */ static final String COLUMN_DATE = "DATE";
        /* package */ static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * Columns of the table added at schema version 3; unlike the other event tables, PARAMETERS is
     * NOT NULL here.
     */
    static class AdInventoryEvent implements BaseColumns {
        static final String TABLE_NAME = "ADINVENTORYEVENT";
        static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
        static final String COLUMN_DATE = "DATE";
        static final String COLUMN_PARAMETERS = "PARAMETERS";
    }

    /**
     * Each constant is the schema version that introduced a table; CURRENT is handed to
     * SQLiteOpenHelper, so a file stored at a lower version triggers onUpgrade.
     */
    private interface Versions {
        int LAUNCH = 1;
        int NETWORK_EVENTS = 2;
        int AD_INVENTORY = 3;
        int CURRENT = AD_INVENTORY;
    }

    /**
     * The constructor calls getFilename once, and the helper keeps that name for its lifetime.
     */
    interface FilenameProvider {
        String getFilename();
    }

    AnalyticsEventDatabaseHelper(Context context, FilenameProvider filenameProvider) {
        super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
    }

    /**
     * Runs only for a fresh file, which is stamped straight at CURRENT, so it must build every
     * table itself; onUpgrade will not run afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createBaseTables(db);
        createNetworkEventsTable(db);
        createAdInventoryEventsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
        Log.debug("upgrading event database from: " + oldv + " to " + newv);
        // Steps are cumulative and only add tables, so stored events survive: from version 1 both
        // newer tables are created, from version 2 only the ad inventory table.
        if (oldv < Versions.AD_INVENTORY) {
            if (oldv < Versions.NETWORK_EVENTS) {
                createNetworkEventsTable(db);
            }
            if (oldv < Versions.AD_INVENTORY) {
                createAdInventoryEventsTable(db);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a file written with a higher version than CURRENT fails here instead of touching
        // the schema.
        throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
    }

    // Event Table   -- id, name, date, parameters, token
    // TokenStore    -- token
    private static void createBaseTables(SQLiteDatabase db) {
        // TOKEN is nullable because events can be inserted before a user token is known; those
        // rows are filled in later by the store.
        db.execSQL("CREATE TABLE " + Event.TABLE_NAME + " (" +
                Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                Event.COLUMN_NAME + " TEXT NOT NULL," +
                Event.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                Event.COLUMN_PARAMETERS + " TEXT," +
                Event.COLUMN_TOKEN + " TEXT" +
                ")");

        // The token is the primary key; the store keeps a single row by deleting before it
        // inserts.
        db.execSQL("CREATE TABLE " + Token.TABLE_NAME + " (" +
                Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL" +
                ")");

        createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
    }

    private static void createNetworkEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NetworkEvent.TABLE_NAME + " (" +
                NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NetworkEvent.COLUMN_NAME + " TEXT NOT NULL," +
                NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                NetworkEvent.COLUMN_PARAMETERS + " TEXT" +
                ")");

        createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
    }

    private static void createAdInventoryEventsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " (" +
                AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL," +
                AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL," +
                AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL" +
                ")");

        createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
    }

    /**
     * After each insert, rows with id <= max(id) - 10000 are deleted, so only the newest 10000 ids
     * remain. Example: inserting id 10005 removes ids 1 to 5, leaving 6 to 10005. Gaps from
     * earlier deletes mean the row count can be lower than the limit.
     */
    private static void createEventLimitTrigger(SQLiteDatabase db, String triggerName, String tableName, String idColumnName) {
        final int eventLimit = 10000;
        db.execSQL("create trigger " + triggerName + " after insert on " + tableName + " begin delete from " + tableName + " where " + idColumnName + " <= (select max(" + idColumnName + ") from " + tableName + ") - " + eventLimit + "; end;");
    }

    /**
     * The handle is closed before the file is deleted. Because the helper's cached database is
     * closed, getWritableDatabase opens a new file and onCreate builds an empty schema. Callers
     * must replace every reference to the old handle with the returned one.
     */
    SQLiteDatabase recreateDatabase(SQLiteDatabase database) {
        database.close();
        SQLiteDatabase.deleteDatabase(new File(database.getPath()));

        final SQLiteDatabase newDatabase = getWritableDatabase();
        Assertions.assertTrue(database != newDatabase);
        return newDatabase;
    }

    static FilenameProvider getDefaultFilenameProvider(String appIdentifier) {
        // Example: app identifier "abc" gives the file name "abc.richie-events.db".
        return () -> appIdentifier + "." + BASE_DATABASE_FILENAME;
    }

    static boolean deleteDatabase(Context context, String appIdentifier) {
        // Works without an open helper by deleting through the Context by the default file name;
        // it returns whether a file was removed.
        return context.deleteDatabase(getDefaultFilenameProvider(appIdentifier).getFilename());
    }

}
