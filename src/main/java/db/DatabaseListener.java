package db;

import com.netease.android.cloudgame.db.AbstractDataBase;

import java.util.Set;

/**
 * Told when an app database opens or closes, and when tables of it change.
 */
public interface DatabaseListener {
    void onDatabaseOpen(AbstractDataBase database);

    void onDatabaseClose(AbstractDataBase database);

    void onTablesChanged(AbstractDataBase database, Set<String> changedTables);
}
