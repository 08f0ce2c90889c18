package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Checks, installs and launches the full game package.
 */
public final class ApkUtils {
    private ApkUtils() {
    }

    public static boolean isInstalled(Context context, @Nullable String packageName) {
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the system installer for the APK at path; false when there is no such file. */
    public static boolean install(Context context, @Nullable String path, @Nullable String packageName,
            @Nullable Runnable onStarted) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) return false;
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
        if (onStarted != null) onStarted.run();
        return true;
    }

    /** Starts the installed game; when it is not installed, installs the APK at path instead. */
    public static void launch(Context context, @Nullable String path, @Nullable String packageName) {
        Intent intent = TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            install(context, path, packageName, null);
        }
    }
}
