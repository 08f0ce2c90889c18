/*
 * The in-memory map is the source for get, and put always updates it first. put writes through to
 * the table only while db is set. onDatabaseOpen creates the table and merges the stored rows into
 * the map. It then writes the whole map back, and only after that publishes db, so writes start
 * once the table exists. onDatabaseClose clears db, and from then on puts stay in memory only. db
 * is volatile because the open and close callbacks set it while callers of put read it.
 */
package plugin.account.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.android.cloudgame.db.AbstractDataBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import async.Async;
import db.DatabaseListener;

/**
 * The account's key/value store: kept in memory and, once the database is open, in its table
 * "account_config". Values put before the database opened are written when it opens.
 */
public final class LocalConfig implements DatabaseListener {
    private static final String TABLE = "account_config";
    /**
     * Guarded by its own monitor in get, put and onDatabaseOpen.
     */
    private final Map<String, String> values = new HashMap<>();
    private volatile SQLiteDatabase db;

    public String get(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }

    /** Stores the value; sync writes it to the database now, else on the background worker. */
    public void put(String key, String value, boolean sync) {
        synchronized (values) {
            values.put(key, value);
        }
        // The field is read once, so a close that happens during put cannot turn the checked
        // reference into null.
        SQLiteDatabase database = this.db;
        if (database == null) return;
        if (sync) {
            write(database, key, value);
        } else {
            // The write on the worker uses the captured database, not the current field.
            Async.Worker.execute(() -> write(database, key, value), null);
        }
    }

    private static void write(SQLiteDatabase database, String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        // key is the primary key, so CONFLICT_REPLACE keeps one row per key and the newest value
        // wins.
        database.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void onDatabaseOpen(AbstractDataBase database) {
        SQLiteDatabase sql = database.getWritableDatabase();
        sql.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
        synchronized (values) {
            try (Cursor cursor = sql.query(TABLE, new String[]{"key", "value"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    // putIfAbsent lets values put before the open win over stored rows. For
                    // example, with put("UID","b") and a stored row UID=a, the map keeps b, and
                    // the loop below writes b to the table.
                    values.putIfAbsent(cursor.getString(0), cursor.getString(1));
                }
            }
            // Rows just loaded are rewritten unchanged along with the values that were put
            // earlier.
            for (Map.Entry<String, String> e : values.entrySet()) {
                write(sql, e.getKey(), e.getValue());
            }
        }
        this.db = sql;
    }

    @Override
    public void onDatabaseClose(AbstractDataBase database) {
        this.db = null;
    }

    @Override
    public void onTablesChanged(AbstractDataBase database, Set<String> changedTables) {
    }
}
