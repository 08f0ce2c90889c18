package app.fragment.host;

/**
 * Marks fragments for switchFragment's same-type duplicate check.
 */
public interface GameFragmentMarker {
}
