package app.plugin.start;

import android.content.pm.ActivityInfo;

import java.util.Comparator;

/**
 * Orders activities by processName, then launchMode, then class name. This keeps each process and
 * launch-mode pair in one contiguous run, which the range building in DynamicProxyManager needs.
 */
public class ActivityComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        ((ActivityInfo) o1).processName.compareTo(((ActivityInfo) o2).processName);
        if (((ActivityInfo) o1).processName.compareTo(((ActivityInfo) o2).processName) <= 0) {
            if (((ActivityInfo) o1).processName.compareTo(((ActivityInfo) o2).processName) == 0) {
                if (((ActivityInfo) o1).launchMode > ((ActivityInfo) o2).launchMode) {
                    return 1;
                }
                if (((ActivityInfo) o1).launchMode == ((ActivityInfo) o2).launchMode) {
                    if (((ActivityInfo) o1).name.compareTo(((ActivityInfo) o2).name) > 0) {
                        return 1;
                    }
                    if (((ActivityInfo) o1).name.compareTo(((ActivityInfo) o2).name) == 0) {
                        return 0;
                    }
                }
            }
            return -1;
        }
        return 1;
    }

    /**
     * The table argument is not stored.
     */
    public ActivityComparator(DynamicMappingTable table) {
    }
}
