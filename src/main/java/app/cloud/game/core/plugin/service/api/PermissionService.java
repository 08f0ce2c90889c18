package app.cloud.game.core.plugin.service.api;

import android.content.pm.PackageManager;

import com.netease.android.cloudgame.application.CGApp;

/** Tells whether the app holds a runtime permission (ServiceLocator.get(PermissionService.class)). */
public class PermissionService {
    public boolean hasPermission(String permission) {
        return CGApp.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
