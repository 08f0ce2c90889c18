/*
 * Empty class; initApplication puts a new instance into each plugin application's info map under
 * "agile_plugin_bridge".
 */
package app.plugin.core;

public class PluginBridge {
}
