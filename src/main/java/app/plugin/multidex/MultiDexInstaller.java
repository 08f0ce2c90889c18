/*
 * Adds an apk's secondary dex files to a plugin class loader. install first deletes the files that
 * StaleDexFilter picks for this apk's prefix. It then walks classes2.dex, classes3.dex and so on,
 * reusing an extracted zip whose CRC matches the entry and otherwise extracting it on its own
 * thread. When every extraction has finished, installSecondaryDexes reaches the loader's pathList
 * by reflection, builds elements for the files through ParallelDexLoader and ReflectiveDexLoader,
 * and appends them to dexElements.
 */
package app.plugin.multidex;

import android.app.Application;
import android.util.Log;

import com.calbetra.agileplugin.multidex.MultiDexExtractor;
import com.calbetra.agileplugin.runtime.PluginClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.plugin.util2.CommonUtils;
import plugin.multidex.DexExtractTask;
import plugin.multidex.ExtractStamp;
import plugin.multidex.ParallelDexLoader;
import plugin.multidex.ReflectiveDexLoader;
import plugin.multidex.StaleDexFilter;

/**
 * Adds an apk's secondary dex files (classes2.dex, classes3.dex, ...) to a plugin class loader: each
 * is extracted into its own zip under oatDir (in parallel), and the loader's dex path list is
 * extended with their elements. The primary classes.dex is the loader's own dexPath.
 */
public class MultiDexInstaller {
    public static final String TAG = CommonUtils.formatTag("MultiDex");

    public static void install(Application app, String apkPath, String oatDir, PluginClassLoader loader, String pluginName) throws Exception {
        ExtractStamp stamp = new ExtractStamp();
        stamp.startMillis = System.currentTimeMillis();
        File dir = new File(oatDir);
        // Example: apk game.apk gives prefix "game.apk.classes", so classes3.dex is extracted to
        // game.apk.classes3.zip.
        String prefix = new File(apkPath).getName() + ".classes";
        // files left by an earlier apk are removed
        File[] stale = dir.listFiles(new StaleDexFilter(prefix));
        if (stale != null) {
            for (File file : stale) {
                CommonUtils.deleteFilePath(file.getAbsolutePath(), null);
            }
        }
        ArrayList<File> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(apkPath)) {
            List<FutureTask<Object>> tasks = new ArrayList<>();
            // Stops at the first missing index: with classes2 and classes4 present but no
            // classes3, classes4 is ignored.
            for (int i = 2; ; i++) {
                ZipEntry entry = zip.getEntry("classes" + i + ".dex");
                if (entry == null) {
                    break;
                }
                MultiDexExtractor.ExtractedDex extracted = new MultiDexExtractor.ExtractedDex(dir, prefix + i + ".zip");
                files.add(extracted);
                // An existing zip is kept only when its CRC equals the apk entry's CRC; it is
                // still added to files.
                if (extracted.exists() && CommonUtils.computeCrcOfExtraction(extracted) == entry.getCrc()) {
                    continue;
                }
                FutureTask<Object> task = new FutureTask<>(new DexExtractTask(zip, pluginName, extracted, entry, null));
                tasks.add(task);
                // One thread per dex that needs extracting; every task reads from the same open
                // ZipFile.
                new Thread(task, "extract-" + pluginName + "-" + i).start();
            }
            for (FutureTask<Object> task : tasks) {
                // Waits for all extractions before the zip is closed; a failed task throws
                // ExecutionException out of install and no dex is installed.
                task.get();
            }
        }
        // With no secondary dex, the loader is left untouched.
        if (!files.isEmpty()) {
            installSecondaryDexes(loader, dir, files);
        }
        stamp.endMillis = System.currentTimeMillis();
        Log.e(TAG, pluginName + ": " + files.size() + " secondary dex, cost " + (stamp.endMillis - stamp.startMillis) + "ms");
    }

    private static void installSecondaryDexes(ClassLoader loader, File dir, ArrayList<File> files) throws Exception {
        // pathList may be declared on a superclass of the loader's class, so findField walks up.
        Field pathListField = findField(loader.getClass(), "pathList");
        Object pathList = pathListField.get(loader);
        Method makeElements = findMethod(pathList.getClass(), "makePathElements", List.class, File.class, List.class);
        ArrayList<IOException> exceptions = new ArrayList<>();
        Object[] added = new ParallelDexLoader(files, new ReflectiveDexLoader(pathList, dir, exceptions, makeElements)).loadAll();
        Field elementsField = findField(pathList.getClass(), "dexElements");
        Object[] original = (Object[]) elementsField.get(pathList);
        // The new array has the original element type, with the original elements first so the
        // primary dex stays ahead in lookup order.
        Object[] combined = (Object[]) Array.newInstance(original.getClass().getComponentType(), original.length + added.length);
        System.arraycopy(original, 0, combined, 0, original.length);
        System.arraycopy(added, 0, combined, original.length, added.length);
        elementsField.set(pathList, combined);
        // The combined elements are set even when some files failed; the first collected
        // IOException is thrown afterwards.
        if (!exceptions.isEmpty()) {
            throw exceptions.get(0);
        }
    }

    /**
     * Returns the first declaration found, starting at clazz; throws when no class up the chain
     * declares it.
     */
    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + clazz);
    }

    /**
     * Only methods declared on clazz itself are found, not inherited ones.
     */
    private static Method findMethod(Class<?> clazz, String name, Class<?>... types) throws NoSuchMethodException {
        Method method = clazz.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }
}
