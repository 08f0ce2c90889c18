/*
 * Collects static helpers shared across the app and its plugin loader: string and resource
 * shortcuts, recursive file deletion, main-thread toasts, network and device queries, view and
 * activity lookup, the mini client's preferences, WebRTC settings and stats-to-JSON conversion,
 * and the plugin framework's copying, version-folder, manifest and broadcast plumbing. The class
 * has no instances; its own state is the cached device id plus what the "cg_mini" preferences file
 * holds. The version-folder methods all go through getVersionDir, so the folder it picks is the
 * one getVersionName reads and renameVersionDir renames. Toasts, resources and preferences use the
 * application context from CGApp.
 */
package app.plugin.util2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.netease.android.cloudgame.application.CGApp;
import com.netease.android.cloudgame.utils.DevicesUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;

/** The app's small shared helpers: tags, files and streams, toasts, network, device, views. */
public final class CommonUtils {
    /** The device id once read (DevicesUtils.getDeviceId). */
    public static String cachedDeviceId;

    /**
     * Minimum gap in milliseconds on the elapsed-realtime clock between two clicks that
     * setOnClickFastHandler passes on.
     */
    private static final long FAST_CLICK_MS = 500;

    private CommonUtils() {
    }

    /* ---------- text ---------- */

    /** The log tag of a part: its name under the plugin framework's prefix. */
    public static String formatTag(String name) {
        return "APlugin-" + name;
    }

    /**
     * Lets callers concatenate or compare without a null check; an empty string passes through
     * unchanged.
     */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String emptyToDefault(String s, String def) {
        // TextUtils.isEmpty treats null and "" alike, so both yield def; a string of spaces is not
        // empty and is returned as is.
        return TextUtils.isEmpty(s) ? def : s;
    }

    /** True only when both are non-empty and equal. */
    public static boolean equalsNonEmpty(String a, String b) {
        // Testing a first makes two nulls or two empty strings unequal; a null b simply fails
        // equals, so it needs no check of its own.
        return !TextUtils.isEmpty(a) && a.equals(b);
    }

    public static String getStringRes(int resId) {
        // Resolves through the application's Resources, so no activity is needed; an unknown id
        // throws Resources.NotFoundException.
        return CGApp.getAppResources().getString(resId);
    }

    /* ---------- files and streams ---------- */

    public static void closeQuietly(AutoCloseable c) {
        // Null is ignored and any exception from close is swallowed, so this can sit in finally
        // blocks where a close failure must not replace the real outcome.
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
                // closing only
            }
        }
    }

    /**
     * Deletes the file or folder at path with everything under it; with a filter, only the files
     * it accepts (and folders left empty). Returns whether nothing that was to go is left.
     */
    public static boolean deleteFilePath(String path, FileFilter filter) {
        // A null or empty path returns false, so a missing argument is never reported as a
        // finished delete.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(path), filter);
    }

    private static boolean delete(File f, FileFilter filter) {
        // A path that does not exist counts as success, so the recursion's result stays true for
        // it.
        if (!f.exists()) {
            return true;
        }
        boolean ok = true;
        if (f.isDirectory()) {
            // listFiles returns null when the folder can't be read; the folder is then deleted
            // only if list also finds it empty.
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    ok &= delete(c, filter);
                }
            }
            // The folder is listed again after its children are handled: files the filter kept
            // leave it non-empty, so it stays and ok is not lowered. Example: a folder with a.log
            // and b.txt and a filter accepting .log deletes a.log, keeps b.txt and the folder, and
            // returns true.
            String[] left = f.list();
            if (left == null || left.length == 0) {
                ok &= f.delete();
            }
            return ok;
        }
        // A file the filter rejects is left in place and reported as success, since it was never
        // meant to go.
        if (filter != null && !filter.accept(f)) {
            return true;
        }
        return f.delete();
    }

    /* ---------- toasts ---------- */

    public static void showToastText(CharSequence text) {
        // The plain and error variants behave the same; both end in show with no separate styling.
        show(text);
    }

    public static void showToastResId(int resId) {
        show(getStringRes(resId));
    }

    public static void showErrorToastText(CharSequence text) {
        show(text);
    }

    public static void showErrorToastResId(int resId) {
        show(getStringRes(resId));
    }

    private static void show(CharSequence text) {
        // Null or empty text is dropped without showing a toast.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Runnable r = () -> Toast.makeText(CGApp.getAppContext(), text, Toast.LENGTH_SHORT).show();
        // Toasts are shown on the main thread: called there it shows at once, otherwise it is
        // posted to the app's main handler and appears after this method returns.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            r.run();
        } else {
            CGApp.getMainHandler().post(r);
        }
    }

    /* ---------- network and device ---------- */

    /** "WIFI", "ETHERNET", "2G"/"3G"/"4G"/"5G"/"MOBILE" for cellular, or "NONE". */
    @SuppressWarnings("deprecation")
    public static String getNetworkType() {
        Context context = CGApp.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service, or without capabilities for the active network, the
        // result is "NONE".
        if (cm == null) {
            return "NONE";
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "NONE";
        }
        // Wi-Fi is tested before ethernet and cellular, so a network reporting several transports
        // is named by the first that matches.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ETHERNET";
        }
        // Any transport other than the three tested is reported as "NONE".
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "NONE";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int type;
        try {
            // getDataNetworkType needs the phone-state permission; without it the
            // SecurityException yields the generic "MOBILE" instead of failing.
            type = tm == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : tm.getDataNetworkType();
        } catch (SecurityException e) {
            return "MOBILE";
        }
        // Radio technologies map to generations: NETWORK_TYPE_HSPAP gives "3G" and
        // NETWORK_TYPE_LTE gives "4G"; unlisted types, including NETWORK_TYPE_UNKNOWN when there
        // is no TelephonyManager, fall to "MOBILE".
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    public static String getDeviceId() {
        // The id is read once and then served from cachedDeviceId; a null result is not kept, so
        // the next call reads again. A value assigned to the public field beforehand is returned
        // as is.
        if (cachedDeviceId == null) {
            cachedDeviceId = DevicesUtils.getDeviceId();
        }
        return cachedDeviceId;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Only PERMISSION_GRANTED counts; any other result means not granted.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The screen's width (x) and height (y) in pixels. */
    public static Point getScreenSize(Context context) {
        // Values come from the context's resources, so they follow that context's current
        // configuration, such as orientation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /* ---------- views and activities ---------- */

    /** The activity that a context is, or wraps; null when there is none. */
    public static Activity findActivity(Context context) {
        Context c = context;
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            // Walks down the ContextWrapper chain through getBaseContext until an Activity
            // appears; a context that is neither an Activity nor a wrapper ends the walk with
            // null. An activity wrapped once by a ContextThemeWrapper is found on the second pass.
            c = c instanceof ContextWrapper ? ((ContextWrapper) c).getBaseContext() : null;
        }
        return null;
    }

    public static Activity findActivityFromView(View view) {
        // A null view yields null; otherwise the view's context, which may wrap the activity, is
        // searched.
        return view == null ? null : findActivity(view.getContext());
    }

    public static void setViewGone(View view) {
        // Null views are skipped so optional views can be hidden without a check at each call.
        if (view != null) view.setVisibility(View.GONE);
    }

    public static void setVisible(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /** Sets a click handler that ignores a second click within half a second of the last. */
    public static void setOnClickFastHandler(View view, View.OnClickListener handler) {
        // Each call installs a new listener with its own last-click time, so the throttle is per
        // view and starts over when the handler is set again.
        view.setOnClickListener(new View.OnClickListener() {
            private long last;

            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // last == 0 lets the very first click through. Dropped clicks don't move last, so
                // with clicks at 1000, 1300 and 1600 ms the second is dropped (300 < 500) and the
                // third passes (600 >= 500).
                if (last != 0 && now - last < FAST_CLICK_MS) {
                    return;
                }
                last = now;
                handler.onClick(v);
            }
        });
    }

    /* ---------- the mini client's settings ---------- */

    public static SharedPreferences getMiniPrefs() {
        // Every mini-client setting reads or writes this one private file; apply writes to disk
        // asynchronously but updates the in-memory values at once, so a read right after a set
        // sees the new value.
        return CGApp.getAppContext().getSharedPreferences("cg_mini", Context.MODE_PRIVATE);
    }

    /** Whether the player chose 60 fps on mobile. */
    public static boolean isHighFps(Context context) {
        // Defaults to false when the key was never written.
        return getMiniPrefs().getBoolean("mobile_high_fps", false);
    }

    public static void setMobileHighFps(Context context, boolean enable) {
        // Written under the same key that isHighFps reads.
        getMiniPrefs().edit().putBoolean("mobile_high_fps", enable).apply();
    }

    public static void setMobileHideFloatingBall(Context context, boolean hide) {
        // Written under the same key that isMobileHideFloatingBall reads.
        getMiniPrefs().edit().putBoolean("mobile_hide_floating_ball", hide).apply();
    }

    /* ---------- the WebRTC stream client ---------- */

    /** Peer connection settings of the stream; non-trickle answers gather candidates once. */
    public static org.webrtcncg.PeerConnection.RTCConfiguration createRtcConfiguration(boolean trickle) {
        org.webrtcncg.PeerConnection.RTCConfiguration config = new org.webrtcncg.PeerConnection.RTCConfiguration();
        // Only the gathering policy is set; every other field keeps the library's default. With
        // trickle, gathering continues after the first set of candidates; without it, gathering
        // runs once.
        config.continualGatheringPolicy = trickle ? org.webrtcncg.PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                : org.webrtcncg.PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        return config;
    }

    /** The microphone's processing: echo cancelling, gain control, high-pass and noise filters. */
    public static org.webrtcncg.MediaConstraints createAudioConstraints() {
        org.webrtcncg.MediaConstraints constraints = new org.webrtcncg.MediaConstraints();
        // Each of the four keys is added as a mandatory constraint with the value "true", turning
        // all four processing steps on.
        for (String key : new String[]{"googEchoCancellation", "googAutoGainControl", "googHighpassFilter", "googNoiseSuppression"}) {
            constraints.mandatory.add(new org.webrtcncg.MediaConstraints.KeyValuePair(key, "true"));
        }
        return constraints;
    }

    /** {"timestampUs":..,"stats":{id:{"type":..,"timestampUs":..,members...}}} */
    public static String statsReportToJson(org.webrtcncg.RTCStatsReport report) {
        try {
            org.json.JSONObject stats = new org.json.JSONObject();
            for (org.webrtcncg.RTCStats s : report.getStatsMap().values()) {
                // Each stat's member map becomes the object's fields; type and timestampUs are put
                // after them, so they replace any member of the same name. Stats are keyed by
                // their id in the outer "stats" object.
                org.json.JSONObject one = new org.json.JSONObject(s.getMembers());
                one.put("type", s.getType());
                one.put("timestampUs", s.getTimestampUs());
                stats.put(s.getId(), one);
            }
            return new org.json.JSONObject().put("timestampUs", report.getTimestampUs()).put("stats", stats).toString();
        } catch (org.json.JSONException e) {
            // On a JSON error the caller gets the text "null", a valid JSON literal, instead of an
            // exception.
            return "null";
        }
    }

    /** [{"id":..,"type":..,"timestamp":..,"values":{name:value...}}...] */
    public static String statsReportsToJson(org.webrtcncg.StatsReport[] reports) {
        try {
            org.json.JSONArray array = new org.json.JSONArray();
            for (org.webrtcncg.StatsReport r : reports) {
                org.json.JSONObject values = new org.json.JSONObject();
                for (org.webrtcncg.StatsReport.Value v : r.values) {
                    // Value names that repeat within one report overwrite each other, so only the
                    // last value of a name is kept.
                    values.put(v.name, v.value);
                }
                array.put(new org.json.JSONObject().put("id", r.id).put("type", r.type).put("timestamp", r.timestamp).put("values", values));
            }
            return array.toString();
        } catch (org.json.JSONException e) {
            return "null";
        }
    }

    /* ---------- the SDK plugin loader's plugin list ---------- */

    /**
     * The plugins listed in the asset "agileplugin.json" (a JSON array of PluginInfo objects); a
     * url that starts with "/" is on the plugin download host. Empty when the asset is missing.
     */
    public static java.util.List<app.plugin.launch.PluginInfo> loadPluginInfos(android.app.Application application) throws Exception {
        java.util.List<app.plugin.launch.PluginInfo> infos = new java.util.ArrayList<>();
        String json;
        // The whole asset is read into memory and decoded as UTF-8 before parsing.
        try (java.io.InputStream in = application.getAssets().open("agileplugin.json")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            json = out.toString("UTF-8");
        } catch (java.io.FileNotFoundException e) {
            // A missing asset means no plugins; other read errors and malformed JSON are thrown to
            // the caller.
            return infos;
        }
        org.json.JSONArray array = new org.json.JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            // Each element is turned back into text for PluginInfo.fromJson; elements for which it
            // returns null are skipped instead of failing the whole list.
            app.plugin.launch.PluginInfo info = app.plugin.launch.PluginInfo.fromJson(array.getJSONObject(i).toString());
            if (info != null) {
                // Only urls starting with "/" get the download host from CGService.host put in
                // front, e.g. "/p/a.apk" becomes that host followed by "/p/a.apk"; other urls are
                // kept.
                if (info.url != null && info.url.startsWith("/")) {
                    info.url = app.net.CGService.host("https://download.example") + info.url;
                }
                infos.add(info);
            }
        }
        return infos;
    }

    /* ---------- the in-game menu ---------- */

    /** Whether the player chose to hide the floating ball. */
    public static boolean isMobileHideFloatingBall(Context context) {
        // Defaults to false, so the ball shows until the player hides it.
        return getMiniPrefs().getBoolean("mobile_hide_floating_ball", false);
    }

    /** The text with the part [start, start + length) in the colour. */
    public static android.text.SpannableStringBuilder buildColoredString(String text, int start, int length, int color) {
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
        // The span runs from start to start + length with the end excluded: text "Hello world"
        // with start 6 and length 5 colours "world". Bounds outside the text make setSpan throw,
        // and SPAN_EXCLUSIVE_EXCLUSIVE leaves text inserted at either edge uncoloured.
        sb.setSpan(new android.text.style.ForegroundColorSpan(color), start, start + length,
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /* ---------- the game screen ---------- */

    /** The runtime of the game fragment that the context's FragmentHostActivity shows, or null. */
    public static app.gaming.runtime.GamingRuntime getRuntimeFrom(Context context) {
        // Null unless the context leads to a FragmentHostActivity whose currentGameFragment is a
        // RuntimeProvider; the runtime is then whatever the provider's get returns.
        Activity activity = findActivity(context);
        if (activity instanceof app.fragment.host.FragmentHostActivity) {
            Object fragment = ((app.fragment.host.FragmentHostActivity) activity).currentGameFragment;
            if (fragment instanceof app.gaming.runtime.RuntimeProvider) {
                return ((app.gaming.runtime.RuntimeProvider) fragment).get();
            }
        }
        return null;
    }

    /* ---------- the plugin framework ---------- */

    /** The CRC-32 of the classes.dex inside an extracted secondary dex zip. */
    public static long computeCrcOfExtraction(com.calbetra.agileplugin.multidex.MultiDexExtractor.ExtractedDex extracted) throws java.io.IOException {
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(extracted)) {
            // The checksum covers the uncompressed bytes of classes.dex, so it does not depend on
            // how the zip compressed them; a zip without that entry throws instead of yielding a
            // checksum.
            java.util.zip.ZipEntry entry = zip.getEntry("classes.dex");
            if (entry == null) {
                throw new java.io.IOException("no classes.dex in " + extracted);
            }
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            try (java.io.InputStream in = zip.getInputStream(entry)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    crc.update(buffer, 0, n);
                }
            }
            return crc.getValue();
        }
    }

    /** Copies a plugin apk from a file or an "asset://" path to dst. */
    public static void copyToFile(app.plugin.core.PluginInstaller installer, android.app.Application app, String src, String dst) throws java.io.IOException {
        java.io.File target = new java.io.File(dst);
        java.io.File parent = target.getParentFile();
        // Parent folders are made first; a failed mkdirs throws before any file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("mkdirs for " + parent + " fail.");
        }
        // Bytes go to "<dst>.tmp" and only the finished copy is renamed onto dst, so dst never
        // holds a partial apk from an interrupted copy.
        java.io.File tmp = new java.io.File(dst + ".tmp");
        try (java.io.InputStream in = src.startsWith("asset://") ? app.getAssets().open(src.substring("asset://".length()))
                : new java.io.FileInputStream(src); java.io.OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // If the rename fails, the temporary file is removed and the failure is thrown.
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new java.io.IOException("copy " + src + " to " + dst + " fail.");
        }
        android.util.Log.e(installer.logTag, "copied " + src + " to " + dst);
    }

    /** Deletes everything under root but the paths in keep (and the folders that lead to them). */
    public static void deleteExcept(String root, java.util.HashSet<String> keep) {
        // root itself is never deleted, and a missing or unreadable root leaves everything as it
        // is.
        java.io.File[] children = new java.io.File(root).listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteUnlessKept(child, keep);
            }
        }
    }

    private static void deleteUnlessKept(java.io.File file, java.util.Set<String> keep) {
        // Paths are compared as absolute path strings, so keep must hold paths in that same form
        // to match.
        String path = file.getAbsolutePath();
        if (keep.contains(path)) {
            return;
        }
        // A folder that is a proper ancestor of a kept path is descended into instead of deleted.
        // With keep {/r/a/b}, child /r/a matches the prefix "/r/a/", so /r/a/b stays while its
        // sibling /r/a/c goes, and /r/x is deleted whole. The trailing separator stops /r/ab from
        // counting as an ancestor of /r/a/b.
        for (String kept : keep) {
            if (kept != null && kept.startsWith(path + File.separator)) {
                java.io.File[] children = file.listFiles();
                if (children != null) {
                    for (java.io.File child : children) {
                        deleteUnlessKept(child, keep);
                    }
                }
                return;
            }
        }
        // Nothing under this path is kept, so it goes with all its contents.
        deleteFilePath(path, null);
    }

    /** The device's preferred native abi, e.g. "arm64-v8a". */
    @SuppressWarnings("deprecation")
    public static String getCpuAbi() {
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        // SUPPORTED_ABIS lists the most preferred ABI first; CPU_ABI is used only when that list
        // is missing, empty or starts with an empty name.
        return abis != null && abis.length > 0 && !TextUtils.isEmpty(abis[0]) ? abis[0] : android.os.Build.CPU_ABI;
    }

    /**
     * The folder whose name records a plugin's version: "&lt;version&gt;", or "&lt;base&gt;-&lt;version&gt;"
     * after an update (the base is restored on a rollback). "0" (no version) is created when there
     * is none; null when it can't be.
     */
    public static File getVersionDir(android.app.Application application, String name) {
        // Each plugin name has its own folder under "version" in the internal storage base path,
        // and the version is carried in the name of a subfolder there.
        File root = new File(app.storage.path.PathManager.getInternalInstance(application).getBasePath(), "version" + File.separator + name);
        // Only directories count; when several exist, the first one listFiles returns is used.
        File[] dirs = root.listFiles(File::isDirectory);
        if (dirs != null && dirs.length > 0) {
            return dirs[0];
        }
        File initial = new File(root, "0");
        // mkdirs returns false when the folder can't be made, and the result is then null.
        return initial.mkdirs() ? initial : null;
    }

    /** The same folder, for an install to rename to the version it installs. */
    public static File getInstallDir(android.app.Application app, String name) {
        // Returns exactly what getVersionDir returns, creating "0" when no version folder exists
        // yet.
        return getVersionDir(app, name);
    }

    /** The plugin version in use ("0" when none was recorded). */
    public static String getVersionName(android.app.Application app, String name) {
        File dir = getVersionDir(app, name);
        if (dir == null) {
            return "0";
        }
        String dirName = dir.getName();
        // Takes the text after the first '-', or the whole name when there is none: "3" gives "3",
        // "3-7" gives "7" and "0-1.2-beta" gives "1.2-beta".
        return dirName.substring(dirName.indexOf('-') + 1);
    }

    public static String getInstalledVersion(android.app.Application app, String name) {
        // Same result as getVersionName.
        return getVersionName(app, name);
    }

    /** Records an update to version: the folder "&lt;base&gt;" becomes "&lt;base&gt;-&lt;version&gt;". */
    public static boolean renameVersionDir(Context context, String name, String version) {
        // The application context is cast to Application, so it must be one.
        File dir = getVersionDir((android.app.Application) context.getApplicationContext(), name);
        if (dir == null) {
            return false;
        }
        // The base is the part before the first '-', so a new update replaces the old one instead
        // of chaining: "0-5" updated to "6" becomes "0-6", not "0-5-6". A failed rename returns
        // false.
        String base = dir.getName().split("-")[0];
        return dir.renameTo(new File(dir.getParent(), base + "-" + version));
    }

    /** True when one of the filters matches the intent. */
    public static boolean matchIntentFilters(Context context, android.content.Intent intent, java.util.List<android.content.IntentFilter> filters) {
        if (filters == null) {
            return false;
        }
        for (android.content.IntentFilter filter : filters) {
            // IntentFilter.match returns a negative code for no match, so any non-negative result
            // counts; the content resolver lets it resolve the intent's data type, and the tag is
            // used only for debug logging, which false turns off.
            if (filter.match(context.getContentResolver(), intent, false, "APlugin") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the intent filters of the plugin's components from its manifest (compiled XML) into
     * its records; receivers are also listed by action. False when the manifest has no manifest
     * tag or can't be read.
     */
    public static boolean parseApplicationManifest(org.xmlpull.v1.XmlPullParser parser, app.plugin.start.PluginPackage pkg) {
        // Attributes are read in the Android resource namespace, as compiled manifests store them.
        final String ns = "http://schemas.android.com/apk/res/android";
        try {
            boolean manifest = false;
            String packageName = pkg.packageInfo.packageName;
            // Parsing keeps two cursors: record is the component being read and filter the intent
            // filter being filled. The end of an intent-filter clears filter and the end of a
            // component clears record, so actions, categories and data outside an open filter of a
            // known component are ignored.
            app.plugin.start.ComponentRecord record = null;
            boolean receiver = false;
            android.content.IntentFilter filter = null;
            int type;
            while ((type = parser.next()) != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                if (type == org.xmlpull.v1.XmlPullParser.END_TAG) {
                    if ("intent-filter".equals(parser.getName())) {
                        filter = null;
                    } else if (record != null && parser.getName().matches("activity|activity-alias|service|receiver|provider")) {
                        record = null;
                    }
                    continue;
                }
                if (type != org.xmlpull.v1.XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                String value = parser.getAttributeValue(ns, "name");
                switch (tag) {
                    case "manifest":
                        manifest = true;
                        break;
                    case "activity":
                    case "activity-alias":
                    case "service":
                    case "receiver":
                    case "provider":
                        // Names resolve against the package: ".Main" and "Main" both become
                        // "<package>.Main", while "a.b.Main" stays as written.
                        String className = value == null ? null : value.startsWith(".") ? packageName + value
                                : value.contains(".") ? value : packageName + "." + value;
                        // activity and activity-alias both look up pkg.activities; a component
                        // missing from its map leaves record null, so its filters are skipped.
                        java.util.Map<String, app.plugin.start.ComponentRecord> records = tag.equals("service") ? pkg.services
                                : tag.equals("receiver") ? pkg.receivers : tag.equals("provider") ? pkg.providers : pkg.activities;
                        record = className == null ? null : records.get(className);
                        receiver = tag.equals("receiver");
                        break;
                    case "intent-filter":
                        if (record != null) {
                            filter = new android.content.IntentFilter();
                            // A component can declare several filters; each gets its own
                            // IntentFilter, appended in manifest order.
                            if (record.intentFilters == null) {
                                record.intentFilters = new java.util.ArrayList<>();
                            }
                            record.intentFilters.add(filter);
                        }
                        break;
                    case "action":
                        if (filter != null && value != null) {
                            filter.addAction(value);
                            // For receivers the action also indexes the record in receiverActions;
                            // the contains check keeps one receiver from being listed twice when
                            // several of its filters name the same action.
                            if (receiver) {
                                java.util.List<app.plugin.start.ComponentRecord> list = pkg.receiverActions.get(value);
                                if (list == null) {
                                    list = new java.util.ArrayList<>();
                                    pkg.receiverActions.put(value, list);
                                }
                                if (!list.contains(record)) {
                                    list.add(record);
                                }
                            }
                        }
                        break;
                    case "category":
                        if (filter != null && value != null) {
                            filter.addCategory(value);
                        }
                        break;
                    case "data":
                        if (filter != null) {
                            // Each attribute present on a data tag is added to the filter
                            // separately; the port goes along with the host and may be null, and
                            // paths are matched literally.
                            String scheme = parser.getAttributeValue(ns, "scheme");
                            String host = parser.getAttributeValue(ns, "host");
                            String mimeType = parser.getAttributeValue(ns, "mimeType");
                            String path = parser.getAttributeValue(ns, "path");
                            if (scheme != null) {
                                filter.addDataScheme(scheme);
                            }
                            if (host != null) {
                                filter.addDataAuthority(host, parser.getAttributeValue(ns, "port"));
                            }
                            if (path != null) {
                                filter.addDataPath(path, android.os.PatternMatcher.PATTERN_LITERAL);
                            }
                            if (mimeType != null) {
                                filter.addDataType(mimeType);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // True once a manifest start tag was seen, even if no component matched.
            return manifest;
        } catch (Exception e) {
            // Any exception during parsing is logged under the package's tag and reported as
            // false.
            android.util.Log.e(pkg.logTag, "parse manifest fail: ", e);
            return false;
        }
    }

    /** The package id (e.g. 0x7f) of the first package in a resources.arsc stream. */
    public static int readPackageId(java.io.InputStream in) throws java.io.IOException {
        app.io.stream.BinaryReader reader = new app.io.stream.BinaryReader(in, false);
        // The first three ints are the table header (chunk type and header size, chunk size,
        // package count) and are skipped.
        reader.readIntArray(3);
        while (true) {
            // Masking keeps the chunk type held in the low 16 bits of the first int.
            int chunkType = reader.readInt() & 0xffff;
            int chunkSize = reader.readInt();
            // 0x0200 is the package chunk type; the int after its 8-byte chunk header is the
            // package id, so it is returned at once.
            if (chunkType == 0x0200) {
                return reader.readInt();
            }
            // Other chunks are skipped 4 bytes at a time from the 8 already read up to their size:
            // a 0x100-byte chunk skips 62 ints.
            for (int skipped = 8; skipped < chunkSize; skipped += 4) {
                reader.skipInt();
            }
        }
    }

    /** Hands a broadcast to one of the plugin's manifest receivers, created once through the plugin's class loader. */
    public static void sendBroadcastToStaticReceiver(android.content.Intent intent, Context context, String pluginId, app.plugin.start.ComponentRecord record, app.plugin.launch.PluginInfo info) {
        // Without a record, a registered plugin or its class loader, nothing is delivered and
        // nothing is logged.
        if (record == null) {
            return;
        }
        app.plugin.core.PluginInstaller installer = app.plugin.core.PluginManager.getInstance().getPlugin(pluginId);
        if (installer == null || installer.pluginClassLoader == null) {
            return;
        }
        try {
            // The receiver is created once with its no-argument constructor and kept in
            // record.receiver, so later broadcasts reuse the same instance.
            if (record.receiver == null) {
                Class<?> clazz = installer.pluginClassLoader.loadOwnClass(record.componentInfo.name);
                if (clazz == null) {
                    android.util.Log.e(formatTag(pluginId), "no receiver class: " + record.componentInfo.name);
                    return;
                }
                record.receiver = (android.content.BroadcastReceiver) clazz.newInstance();
            }
            // Extras are unparcelled with the plugin's class loader so Parcelable extras of plugin
            // classes can be read.
            intent.setExtrasClassLoader(installer.pluginClassLoader);
            // onReceive gets the plugin's Application when it exists, otherwise the caller's
            // context; errors from loading, creating or running the receiver are logged, not
            // thrown.
            record.receiver.onReceive(installer.pluginApplication != null ? installer.pluginApplication : context, intent);
        } catch (Exception e) {
            android.util.Log.e(formatTag(pluginId), "send broadcast to " + record.componentInfo.name + " fail: ", e);
        }
    }

    /** Registers a loaded apk for a third-party plugin's package in the running app (ActivityThread). */
    public static void addLoadedApk(android.content.pm.ApplicationInfo applicationInfo) {
        try {
            // The framework's current ActivityThread and its getPackageInfoNoCheck are reached by
            // reflection, and the call passes the default compatibility info.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentActivityThread").invoke(null);
            Class<?> compatInfo = Class.forName("android.content.res.CompatibilityInfo");
            Object defaultCompat = compatInfo.getField("DEFAULT_COMPATIBILITY_INFO").get(null);
            activityThread.getMethod("getPackageInfoNoCheck", android.content.pm.ApplicationInfo.class, compatInfo)
                    .invoke(thread, applicationInfo, defaultCompat);
        } catch (Throwable e) {
            android.util.Log.e("APlugin", "add loaded apk for " + applicationInfo.packageName + " fail: ", e);
        }
    }

    /** With opt start-up, drops the "_" that plugin component class names (and their outer classes) carry. */
    public static void stripComponentSuffix(android.content.Intent intent, boolean optStartUp) {
        android.content.ComponentName component = intent.getComponent();
        // Without opt start-up, or without an explicit component, the intent is left untouched.
        if (!optStartUp || component == null) {
            return;
        }
        // Example: "a.Foo_$Inner_" becomes "a.Foo$Inner" once "_$" is replaced and the final '_'
        // dropped; a name without '_' is kept, though a new ComponentName is still set.
        String className = component.getClassName().replace("_$", "$");
        if (className.endsWith("_")) {
            className = className.substring(0, className.length() - 1);
        }
        intent.setComponent(new android.content.ComponentName(component.getPackageName(), className));
    }
}
