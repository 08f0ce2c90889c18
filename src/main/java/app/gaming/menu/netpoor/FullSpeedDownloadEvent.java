package app.gaming.menu.netpoor;

/**
 * The network was found poor while downloading at full speed.
 */
public final class FullSpeedDownloadEvent {
}
