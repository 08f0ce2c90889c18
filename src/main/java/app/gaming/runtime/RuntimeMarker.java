/*
 * Empty class with no fields or methods; FlagHolder's constructor accepts one.
 */
package app.gaming.runtime;

public class RuntimeMarker {
}
