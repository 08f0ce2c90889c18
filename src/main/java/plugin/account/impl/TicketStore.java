package plugin.account.impl;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.netease.android.cloud.push.data.DataTicket;
import com.netease.android.cloudgame.db.AbstractDataBase;

import java.util.Set;

import db.DatabaseListener;

/**
 * Keeps the queue tickets pushed to this account in the table "ticket" of the open database.
 */
public final class TicketStore implements DatabaseListener {
    private volatile SQLiteDatabase db;

    /** Stores the ticket; without an open database it is not kept. */
    public void save(DataTicket ticket) {
        SQLiteDatabase database = this.db;
        if (database == null || ticket == null) return;
        ContentValues row = new ContentValues();
        row.put("json", ticket.jsonString);
        row.put("time", System.currentTimeMillis());
        database.insert("ticket", null, row);
    }

    @Override
    public void onDatabaseOpen(AbstractDataBase database) {
        SQLiteDatabase sql = database.getWritableDatabase();
        sql.execSQL("CREATE TABLE IF NOT EXISTS ticket (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, time INTEGER)");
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
