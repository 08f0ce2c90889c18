/*
 * Both outcomes arrive as ErrorInfo, which carries a status and, on failure, a code.
 */
package app.update;

import app.plugin.launch.ErrorInfo;

public interface UpdateListener {
    void onSuccess(ErrorInfo info);
    void onFailure(ErrorInfo info);
}
