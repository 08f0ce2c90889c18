/*
 * Orders activity entries by process name, then launch mode, then class name, all ascending, so
 * entries that share a process and a launch mode end up next to each other after sorting.
 */
package app.plugin.start;

import android.content.pm.ActivityInfo;

import java.util.Comparator;

public class ActivityComparator implements Comparator<ActivityInfo> {
    @Override
    public int compare(ActivityInfo o1, ActivityInfo o2) {
        if (o1.processName.compareTo(o2.processName) <= 0) {
            if (o1.processName.compareTo(o2.processName) == 0) {
                if (o1.launchMode > o2.launchMode) {
                    return 1;
                }
                if (o1.launchMode == o2.launchMode) {
                    if (o1.name.compareTo(o2.name) > 0) {
                        return 1;
                    }
                    if (o1.name.compareTo(o2.name) == 0) {
                        return 0;
                    }
                }
            }
            // Reached when o1's process sorts first, or when processes match and o1 has the
            // smaller launch mode, or the same launch mode and the smaller name.
            return -1;
        }
        return 1;
    }

    public ActivityComparator(DynamicMappingTable table) {
    }
}
