/*
 * Declares one method that creates a View from a path string.
 */
package app.plugin.core;

import android.view.View;

public interface ViewProvider {
    View createView(String path);
}
