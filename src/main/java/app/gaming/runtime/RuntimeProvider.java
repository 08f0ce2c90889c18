/*
 * Single-method supplier of a GamingRuntime; its annotation says get never returns null.
 */
package app.gaming.runtime;

import androidx.annotation.NonNull;

public interface RuntimeProvider {
    @NonNull
    GamingRuntime get();
}
