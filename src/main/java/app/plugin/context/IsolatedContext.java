/*
 * Gives a plugin its own file, cache, database and shared-preference locations, all keyed by the
 * plugin's name and obtained from PathManager. Internal paths come from pluginPaths(). External
 * paths come from the external PathManager instance built on the host context. Database and
 * preference calls rewrite the name or path first and then hand it to the base implementation, so
 * that implementation works on the plugin's location. The package name reported is the plugin's
 * own, not the host's.
 */
package app.plugin.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import app.plugin.core.PluginInstaller;
import app.storage.path.PathManager;

import app.common.lang.text.StringUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class IsolatedContext extends PluginContextWrapper {

    public IsolatedContext(Context base, ClassLoader classLoader, PluginInstaller plugin) {
        super(base, classLoader, plugin);
    }


    @Override
    public File getCacheDir() {
        // Taken directly from PathManager without a mkdirs call, so whether the directory exists
        // depends on PathManager.
        return pluginPaths().getCacheDir(this.plugin.pluginName);
    }

    @Override
    public File getExternalCacheDir() {
        return  PathManager.getExternalInstance(this.hostContext).getCacheDir(this.plugin.pluginName);
    }

    @Override
    public File[] getExternalCacheDirs() {
        // Only one external cache directory is reported: the plugin's own.
        return new File[]{getExternalCacheDir()};
    }

    @Override
    public File getDir(String name, int mode) {
        PathManager paths = pluginPaths();
        // Follows the platform's "app_" prefix convention inside the plugin's data directory; for
        // example, name "webview" gives <plugin data dir>/app_webview.
        String path = paths.getDataDir(plugin.pluginName) + File.separator + "app_" + name;
        File dir = new File(path);
        if (!dir.exists()) {
            // A failed mkdirs is only logged and the File is still returned, so callers may
            // receive a directory that does not exist.
            if(!dir.mkdirs()){
                StringUtils2.appendAndLog(dir,  StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
            }
        }
        return dir;
    }

    @Override
    public File getDataDir() {
        PathManager paths = pluginPaths();
        String data = paths.getDataDir(plugin.pluginName);
        File dataFile = new File(data);
        // The data directory is created on first request; on failure the path is still returned
        // after logging.
        if (!dataFile.exists()) {
            if(!dataFile.mkdirs()){
                StringUtils2.appendAndLog(dataFile,  StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
            }
        }
        return dataFile;
    }

    @Override
    public File getExternalFilesDir(String type) {
        File file;
        // A null or empty type returns the external files root exactly as PathManager gives it,
        // with no mkdirs; any other type becomes a subdirectory, for example "Pictures" gives
        // <external files dir>/Pictures.
        if(type == null || "".equals(type)) {
            file = PathManager.getExternalInstance(this.hostContext).getFilesDir(this.plugin.pluginName);
        }else {
            PathManager paths = PathManager.getExternalInstance(this.hostContext);
            String data = paths.getFilesDir(plugin.pluginName) + File.separator + type;
            file = new File(data);
            if (!file.exists()) {
                if(!file.mkdirs()){
                    StringUtils2.appendAndLog(file,  StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
                }
            }
        }
        return file;
    }

    @Override
    public File[] getExternalFilesDirs(String type) {
        return new File[]{getExternalFilesDir(type)};
    }

    @Override
    public File[] getExternalMediaDirs() {
        PathManager paths = PathManager.getExternalInstance(this.hostContext);
        // Media goes in a "media" folder under the plugin's external data directory; it is the
        // only entry in the returned array.
        String data = paths.getDataDir(plugin.pluginName) + File.separator + "media";
        File file = new File(data);
        if (!file.exists()) {
            if(!file.mkdirs()){
                StringUtils2.appendAndLog(file,  StringUtils2.newBuilder("mkdirs for "), " fail.", PathManager.TAG);
            }
        }
        return new File[] {file};
    }

    @Override
    public File getFilesDir() {
        return pluginPaths().getFilesDir(this.plugin.pluginName);
    }

    @Override
    public File getFileStreamPath(String name) {
        // Resolved against getFilesDir, so it points at the same files that openFileOutput,
        // openFileInput and deleteFile use.
        return new File(getFilesDir(), name);
    }



    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // Only the MODE_APPEND bit is read; any other mode, such as MODE_PRIVATE (0), truncates
        // the file.
        return new FileOutputStream(new File(getFilesDir(), name), (mode & Context.MODE_APPEND) != 0);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(new File(getFilesDir(), name));
    }


    @Override
    public boolean deleteFile(String name) {
        return (new File(getFilesDir(), name)).delete();
    }

    @Override
    public String[] databaseList() {
        // File.list() returns null when the databases directory is missing or is not a directory.
        return pluginPaths().getDatabasesDir(this.plugin.pluginName).list();
    }



    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // The absolute path from getDatabasePath is passed on, so the base context opens the
        // database in the plugin's databases directory.
        return super.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), mode, factory, errorHandler);
    }

    @Override
    public boolean moveDatabaseFrom(Context sourceContext, String name) {
        return super.moveDatabaseFrom(sourceContext, getDatabasePath(name).getAbsolutePath());
    }

    @Override
    public boolean deleteDatabase(String name) {
        return super.deleteDatabase(getDatabasePath(name).getAbsolutePath());
    }

    @Override
    public File getDatabasePath(String name) {
        // A bare name such as "notes.db" is placed in the plugin's databases directory; a name
        // containing a separator, such as "/x/notes.db", is used as given.
        if (!name.contains(File.separator)) {
            return new File(pluginPaths().getDatabasesDir(this.plugin.pluginName), name);
        }

        return new File(name);
    }

    @Override
    public String getPackageName() {
        // Overrides the parent, which reports the host's package name.
        return this.plugin.packageInfo.packageName;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The name is mapped through getPluginKey; the move and delete methods below use the same
        // mapping, so they act on the same file this opens.
        String key = pluginPaths().getPluginKey(name, plugin.pluginName);
        return super.getSharedPreferences(key, mode);
    }

    @Override
    public boolean moveSharedPreferencesFrom(Context sourceContext, String name) {
        return super.moveSharedPreferencesFrom(sourceContext, pluginPaths().getPluginKey(name, plugin.pluginName));
    }


    @Override
    public boolean deleteSharedPreferences(String name) {
        return super.deleteSharedPreferences(pluginPaths().getPluginKey(name, plugin.pluginName));
    }

}
