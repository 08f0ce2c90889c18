/*
 * Holds a start time and an end time in milliseconds, both zero until set.
 */
package plugin.multidex;

public class ExtractStamp {
    public long startMillis = 0l;
    public long endMillis = 0l;
}
