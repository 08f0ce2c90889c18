package app.plugin.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/** The name of the running process and whether a component runs in it. */
public class ProcessUtils {
    public static String currentProcess;

    public static String getProcessName(Context context) {
        if (currentProcess != null) {
            return currentProcess;
        }
        String name = Application.getProcessName();
        if (TextUtils.isEmpty(name) && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == Process.myPid()) {
                        name = info.processName;
                    }
                }
            }
            if (TextUtils.isEmpty(name)) {
                name = context.getPackageName();
            }
        }
        currentProcess = name;
        return name;
    }

    /**
     * True when the component has no process of its own: none given, the plugin app's default
     * one (which runs in the host's), or the running one.
     */
    public static boolean belongsToCurrentProcess(ComponentInfo info) {
        String process = info.processName;
        if (TextUtils.isEmpty(process) || process.equals(info.packageName)) {
            return true;
        }
        if (info.applicationInfo != null && process.equals(info.applicationInfo.processName)) {
            return true;
        }
        return process.equals(getProcessName(null));
    }
}
