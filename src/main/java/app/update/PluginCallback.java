/*
 * Empty interface with no methods; PluginHolder keeps a default instance of it.
 */
package app.update;

public interface PluginCallback {
}
