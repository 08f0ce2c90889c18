package gaming.mobilemenu;

import app.util.Action;

/**
 * Starts the full-game download as the player asked (after the mobile-data confirm).
 */
public final class StartDownloadAction implements Action {
    private final MobileMenu.DownloadHandler handler;

    public StartDownloadAction(MobileMenu.DownloadHandler handler) {
        this.handler = handler;
    }

    @Override
    public void call() {
        handler.startDownload(true);
    }
}
