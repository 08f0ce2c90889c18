package app.plugin.util;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.calbetra.agileplugin.redirect.HostRedirect;

import java.lang.reflect.Method;

/** Asset managers for bundle plugins, whose resources are read together with the host's. */
public class AssetUtils {

    /** A new AssetManager over the host's resource apk and the plugin apk. */
    public static AssetManager createAssetManager(Resources host, String apkPath) {
        try {
            AssetManager assets = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            if (HostRedirect.getApplication() != null) {
                addAssetPath.invoke(assets, HostRedirect.getApplication().getPackageResourcePath());
            }
            addAssetPath.invoke(assets, apkPath);
            return assets;
        } catch (Exception e) {
            throw new IllegalStateException("create asset manager for " + apkPath + " fail.", e);
        }
    }
}
