/*
 * File filter that accepts files whose names lack the given prefix and always rejects
 * MultiDex.lock.
 */
package plugin.multidex;

import java.io.File;
import java.io.FileFilter;

public final class StaleDexFilter
        implements FileFilter
{
    public final String prefix;

    public StaleDexFilter(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File pathname)
    {
        String name = pathname.getName();
        // Example: with prefix "app.classes", "old.zip" is accepted but "app.classes2.zip" is
        // rejected.
        return (!name.startsWith(prefix)) && (!name.equals("MultiDex.lock"));
    }
}
