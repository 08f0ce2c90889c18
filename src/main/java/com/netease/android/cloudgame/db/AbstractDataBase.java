package com.netease.android.cloudgame.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An app database on Android's SQLite. Each DatabaseListener creates the tables it keeps when the
 * database opens.
 */
public abstract class AbstractDataBase extends SQLiteOpenHelper {
    public AbstractDataBase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public String getName() {
        return getDatabaseName();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
