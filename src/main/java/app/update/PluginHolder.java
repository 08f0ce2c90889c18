/*
 * Static holder for a no-op default PluginCallback and shared request parameters.
 */
package app.update;

import java.util.HashMap;

public class PluginHolder {

    public static PluginCallback defaultCallback = new PluginCallback() {};

    public static HashMap<String, String> requestParams;

}
