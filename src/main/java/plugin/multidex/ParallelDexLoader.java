/*
 * Loads many files through a DexLoader by splitting them into size-bounded groups and loading the
 * groups at the same time. Each group after the first gets a new thread, and the first runs on the
 * calling thread. Results are joined in group order, so output order follows input order. With one
 * file or none, or when any group fails, the whole list is loaded in a single call instead.
 */
package plugin.multidex;

import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ParallelDexLoader
{
    public final ArrayList<File> files;
    public final DexLoader loader;

    public ParallelDexLoader(ArrayList<File> files, DexLoader loader)
    {
        this.files = files;
        this.loader = loader;
    }

    public Object[] loadAll()
            throws IllegalAccessException, InvocationTargetException
    {
        if (files.size() > 1)
        {
            ArrayList<ArrayList<File>> fileGroups = new ArrayList<ArrayList<File>>();
            // The first pass finds the largest file size, skipping null entries.
            long maxLength = 0L;
            for (File file : files) {
                if (file != null)
                {
                    long length = file.length();
                    if (length > maxLength) {
                        maxLength = length;
                    }
                }
            }
            // split the files into groups no larger than the largest single file
            long count = 0L;
            ArrayList<File> group = new ArrayList<File>();
            fileGroups.add(group);
            for (File file : files) {
                if (file != null)
                {
                    long length = file.length();
                    // A new group opens when this file would push the running total past the
                    // largest size. Example: sizes 1, 2, 4 give a max of 4; 1 and 2 share a group
                    // (total 3), then 4+3>4 opens a second group for 4. The first group is never
                    // empty unless every entry is null, since no single file exceeds the max.
                    if (length + count > maxLength)
                    {
                        group = new ArrayList<File>();
                        fileGroups.add(group);
                        count = 0L;
                    }
                    group.add(file);
                    count += length;
                }
            }
            int tasksCount = fileGroups.size();
            FutureTask[] tasks = new FutureTask[tasksCount];
            for (int i = 0; i < tasksCount; i++) {
                tasks[i] = new FutureTask(new LoadTask(i, fileGroups.get(i), loader));
            }
            // Each group from index 1 on gets a fresh thread, while group 0 runs synchronously
            // here, so the caller loads a group instead of only waiting.
            for (int i = 1; i < tasksCount; i++) {
                new Thread(tasks[i]).start();
            }
            tasks[0].run();

            ArrayList<Object[]> results = new ArrayList<Object[]>();
            try
            {
                int resultCount = 0;
                for (int i = 0; i < tasksCount; i++)
                {
                    // get blocks until that task finishes. A null result means LoadTask caught an
                    // exception; the RuntimeException thrown here is caught below, and the whole
                    // list is then loaded again in one call.
                    if (tasks[i].get() == null) {
                        throw new RuntimeException("Illegal Action");
                    }
                    Object[] result = (Object[])tasks[i].get();
                    resultCount += result.length;
                    results.add(result);
                }
                // The array is sized from the summed lengths, and each group's array is copied in
                // at the running offset; for example, lengths 2 and 3 fill slots 0–1 and then 2–4.
                Object[] resultArray = new Object[resultCount];
                count = 0L;
                for (Object[] result : results) {
                    if (result != null)
                    {
                        System.arraycopy(result, 0, resultArray, (int)count, result.length);
                        count += result.length;
                    }
                }
                return resultArray;
            }
            catch (Exception e) {}
        }
        // Reached with zero or one file, or after any failure in the parallel path; results
        // already produced by the group tasks are not used.
        return loader.load(files);
    }

    /**
     * Loads one group and returns null instead of throwing; loadAll treats a null as failure.
     */
    public static class LoadTask
            implements Callable<Object[]>
    {
        public final ArrayList<File> group;
        public final DexLoader loader;
        public final int index;

        public LoadTask(int index, ArrayList<File> group, DexLoader loader)
        {
            this.index = index;
            this.group = group;
            this.loader = loader;
        }

        @Override
        public Object[] call()
        {
            try
            {
                long startMillis = System.currentTimeMillis();
                Object[] ret = loader.load(group);
                long endMillis = System.currentTimeMillis();
                // Logs the name of the group's first file; an empty group makes get(0) throw, and
                // the catch turns that into a null result.
                Log.e("asyn-init", "Elements dex = " + group.get(0).getName() + " cost " + (endMillis - startMillis) + "ms");
                return ret;
            }
            catch (Exception e) {}
            return null;
        }
    }
}
