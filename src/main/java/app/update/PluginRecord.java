package app.update;

import java.util.Map;

public class PluginRecord {
    public String name;
    public Map<String, String> headers;
}
