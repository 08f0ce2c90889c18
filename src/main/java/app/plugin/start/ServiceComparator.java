/*
 * Orders service entries by process name, then class name, both ascending, so each process's proxy
 * services form one contiguous run after sorting.
 */
package app.plugin.start;

import android.content.pm.ServiceInfo;

import java.util.Comparator;

public class ServiceComparator implements Comparator<ServiceInfo> {
    @Override
    public int compare(ServiceInfo o1, ServiceInfo o2) {
        if (o1.processName.compareTo(o2.processName) <= 0) {
            if (o1.processName.compareTo(o2.processName) == 0) {
                if (o1.name.compareTo(o2.name) > 0) {
                    return 1;
                }
                if (o1.name.compareTo(o2.name) == 0) {
                    return 0;
                }
            }
            // Reached when o1's process sorts first, or when processes match and o1 has the
            // smaller name.
            return -1;
        }
        return 1;
    }

    public ServiceComparator(DynamicMappingTable table) {
    }
}
