/*
 * Keeps at most one open AbstractDataBase in a single shared instance. open with the current name
 * does nothing; with another name it closes the old database first. open then forces the database
 * to be created with getWritableDatabase before telling the listeners. close tells the listeners
 * before it closes the database. open and close are synchronized on the instance.
 */
package db;

import android.content.Context;

import com.netease.android.cloudgame.db.AbstractDataBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cloud.game.core.log.Logger;

/**
 * Opens and closes the app's database and tells its listeners.
 */
public final class DatabaseManager {
    public static final DatabaseManager INSTANCE = new DatabaseManager();
    private static final String TAG = "DatabaseManager";

    /**
     * A copy-on-write list, so a listener can add or remove listeners while open or close is
     * notifying them, without disturbing that loop.
     */
    private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<>();
    private AbstractDataBase database;

    private DatabaseManager() {
    }

    public void addListener(DatabaseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DatabaseListener listener) {
        listeners.remove(listener);
    }

    /** Opens the database of this name (closing another one first) and tells the listeners. */
    public synchronized void open(Context context, String name) {
        if (database != null) {
            // The same name again keeps the open database, and the listeners are not told a second
            // time.
            if (name.equals(database.getName())) return;
            close();
        }
        database = new AbstractDataBase(context.getApplicationContext(), name, 1) {
        };
        database.getWritableDatabase();
        Logger.info(TAG, "open", name);
        for (DatabaseListener listener : listeners) {
            listener.onDatabaseOpen(database);
        }
    }

    public synchronized void close() {
        AbstractDataBase db = database;
        if (db == null) return;
        // The field is cleared before notifying, so a listener that calls close again (reentrant
        // on the same lock) finds null and returns.
        database = null;
        for (DatabaseListener listener : listeners) {
            listener.onDatabaseClose(db);
        }
        // The database is closed only after every onDatabaseClose returns, so listeners can still
        // use it there.
        db.close();
    }
}
