/*
 * Immutable holder of one nullable Boolean; the marker argument is not stored.
 */
package app.gaming.runtime;

public final class FlagHolder {
    public FlagHolder(Boolean flag, RuntimeMarker marker) {
        this.flag = flag;
    }

    public final Boolean flag;
}
