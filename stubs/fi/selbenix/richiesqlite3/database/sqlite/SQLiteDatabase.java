// Replacement for the SDK's SQLite binding (fi.selbenix.richiesqlite3, native, not served): the called members, handed on to android.database.sqlite.
package fi.selbenix.richiesqlite3.database.sqlite;

import android.database.Cursor;

/** One connection. Open flags are SQLite's own (1 read-only, 2 read-write, 4 create), as the binding takes them. */
public final class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
    }

    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        int androidFlags = (flags & 2) != 0 ? android.database.sqlite.SQLiteDatabase.OPEN_READWRITE : android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
        if ((flags & 4) != 0) androidFlags |= android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, androidFlags));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
