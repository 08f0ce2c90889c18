/*
 * Holds a request URL with its form fields as key-value pairs.
 */
package app.update;

import java.util.Map;

public class PluginRecord {
    public String url;
    public Map<String, String> postData;
}
