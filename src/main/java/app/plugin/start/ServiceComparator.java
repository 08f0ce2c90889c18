package app.plugin.start;

import android.content.pm.ServiceInfo;

import java.util.Comparator;

/**
 * Orders services by processName, then class name. This keeps each process's services in one
 * contiguous run for serviceRanges.
 */
public class ServiceComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        ((ServiceInfo) o1).processName.compareTo(((ServiceInfo) o2).processName);
        if (((ServiceInfo) o1).processName.compareTo(((ServiceInfo) o2).processName) <= 0) {
            if (((ServiceInfo) o1).processName.compareTo(((ServiceInfo) o2).processName) == 0) {
                if (((ServiceInfo) o1).name.compareTo(((ServiceInfo) o2).name) > 0) {
                    return 1;
                }
                if (((ServiceInfo) o1).name.compareTo(((ServiceInfo) o2).name) == 0) {
                    return 0;
                }
            }
            return -1;
        }
        return 1;
    }

    /**
     * The table argument is not stored.
     */
    public ServiceComparator(DynamicMappingTable table) {
    }
}
