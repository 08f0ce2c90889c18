package com.netease.android.cloudgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.cloudgame.ACGGamePaaSService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.android.cloudgame.plugin.export.data.ImageInfo;
import com.netease.android.cloudgame.plugin.image.viewer.ImagePreviewActivity;

import stub.server.AccountRoutes;
import stub.server.ApiServer;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, as a person would start the app: mvn -q test-compile exec:java -Dexec.args="GAME [ACTION...]"
 * Boots the Application under Robolectric, opens the launcher activity with the game code, then does the
 * actions in order (back, click:ID-NAME-OR-TEXT, wait:SECONDS, push:JSON sent through the stand-in server,
 * cloud:COMMAND for the game server's side of the stream stand-in), and after the start and each action prints the
 * views on screen (ids and texts) and writes target/screen-N.png.
 */
public class AppLauncher {
    public static void main(String[] args) {
        // Robolectric loads Boot in its own class loader: the arguments travel as a system property.
        System.setProperty("launcher.args", String.join("\n", args));
        runAndExit(Boot.class);
    }

    /** Runs a Robolectric class of the start or of an example, then exits with its result. */
    public static void runAndExit(Class<?> run) {
        Result result = JUnitCore.runClasses(run);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Robolectric leaves its non-daemon main thread running; exec:java would wait for it forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class Boot {
        int screen;
        boolean resultShown;

        @Test
        public void start() throws Exception {
            List<String> actions = new ArrayList<>(Arrays.asList(System.getProperty("launcher.args", "").split("\n")));
            actions.removeIf(String::isEmpty);
            String game = actions.isEmpty() ? "demo_game" : actions.remove(0);
            // the app's stand-in API server runs before the Application starts, as a real server would
            System.out.println("API server: " + ApiServer.start());
            Context app = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + app.getClass().getName());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch.putExtra("GAME_CODE", game);
            if (game.startsWith("images:")) {
                // as a launcher would: the image viewer with the given local files or URLs (a path from "/" on the server)
                ArrayList<ImageInfo> images = new ArrayList<>();
                for (String source : game.substring(7).split(",")) {
                    ImageInfo image = new ImageInfo();
                    if (source.startsWith("http") || source.startsWith("/images/")) {
                        image.url = source.startsWith("/") ? ApiServer.start() + source : source;
                        image.savePath = new File(app.getCacheDir(), "image-" + images.size()).getPath();
                    } else {
                        image.path = new File(source).getAbsolutePath();
                    }
                    images.add(image);
                }
                launch = ImagePreviewActivity.intent(app, images, 0);
            }
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("Launcher activity: " + activity.getClass().getName() + ", " + game);
            settle(2);
            show("start", activity);
            for (String action : actions) {
                if (action.equals("back")) {
                    activity.onBackPressed();
                } else if (action.startsWith("click:")) {
                    View view = find(action.substring(6));
                    System.out.println(view == null ? "no view " + action.substring(6) : "click " + describe(view));
                    if (view != null && view.isClickable()) {
                        view.performClick();
                    } else if (view != null) {
                        // a view with no click of its own (the play view) gets a tap as a finger gives it
                        long now = SystemClock.uptimeMillis();
                        float x = view.getWidth() / 2f;
                        float y = view.getHeight() / 2f;
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                    }
                } else if (action.startsWith("push:")) {
                    ApiServer.push(action.substring(5));
                    settle(2);
                } else if (action.startsWith("cloud:")) {
                    // the game server's side of the stream stand-in: disconnect, notify:TYPE, message:JSON
                    ACGGamePaaSService.Cloud.run(action.substring(6));
                } else if (action.equals("swipe")) {
                    swipe(activity);
                } else if (action.startsWith("wait:")) {
                    settle(Integer.parseInt(action.substring(5)));
                } else {
                    System.out.println("unknown action " + action);
                }
                settle(1);
                show(action, activity);
            }
            System.out.println("== calls the local server got (push polls aside)");
            for (ApiServer.Call call : ApiServer.calls()) {
                if (!call.path.equals("/push/poll")) {
                    String user = AccountRoutes.user(call);
                    System.out.println(call.method + " " + call.path + (user == null ? "" : " [user " + user + "]"));
                }
                if (call.path.equals("/upload")) {
                    printEvents(call.body);
                }
            }
        }

        /** The SDK events of an EMAS upload: phase/entity, then api, code, msg, state and action where given. */
        static void printEvents(String body) {
            for (Object item : JSON.parseObject(body).getJSONArray("events")) {
                JSONObject event = JSON.parseObject(((JSONObject) item).getString("arg2"));
                JSONObject biz = event.getJSONObject("bizData");
                JSONObject args = JSON.parseObject(biz.getJSONObject("args").getString("value"));
                StringBuilder line = new StringBuilder("  " + event.getString("event") + "/" + biz.getJSONObject("entity").getString("value"));
                for (String key : new String[]{"api", "code", "msg", "_state", "action"}) {
                    if (args.get(key) != null) {
                        line.append(' ').append(key).append('=').append(args.get(key));
                    }
                }
                System.out.println(line);
            }
        }

        /** A left swipe through the middle of the activity, as a finger: down, ten moves 20 ms apart, up. */
        static void swipe(Activity activity) {
            View root = activity.getWindow().getDecorView();
            float from = root.getWidth() * 0.9f, to = root.getWidth() * 0.1f, y = root.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            for (int i = 0; i <= 11; i++) {
                int type = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), type,
                        from + (to - from) * Math.min(i, 10) / 10, y, 0);
                activity.dispatchTouchEvent(event);
                event.recycle();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
        }

        /** Lets the given seconds pass on the main looper's clock, with a little real time for worker threads. */
        static void settle(int seconds) throws InterruptedException {
            for (int i = 0; i < seconds * 4; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            }
        }

        static List<View> windows() {
            List<View> roots = new ArrayList<>();
            WindowManagerGlobal global = WindowManagerGlobal.getInstance();
            for (String name : global.getViewRootNames()) {
                View root = global.getRootView(name);
                if (root != null && root.isShown()) {
                    roots.add(root);
                }
            }
            return roots;
        }

        static View find(String key) {
            for (View root : windows()) {
                View found = find(root, key);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        static View find(View view, String key) {
            if (!view.isShown()) {
                return null;
            }
            if (key.equals(idName(view)) || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
                return view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View found = find(group.getChildAt(i), key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }

        static String idName(View view) {
            try {
                return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        static String describe(View view) {
            String id = idName(view);
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            return view.getClass().getSimpleName() + (id == null ? "" : " #" + id) + text;
        }

        void show(String step, Activity activity) throws Exception {
            System.out.println("== screen after " + step + (activity.isFinishing() ? " (activity finishing)" : ""));
            if (activity.isFinishing() && !resultShown) {
                // once, as the activity finishes: its result code and the keys of its result extras
                resultShown = true;
                int code = shadowOf(activity).getResultCode();
                Intent data = shadowOf(activity).getResultIntent();
                System.out.println("Result: " + (code == Activity.RESULT_OK ? "RESULT_OK"
                        : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code)) + ", extras "
                        + (data == null || data.getExtras() == null ? "[]" : new ArrayList<>(data.getExtras().keySet())));
            }
            List<View> roots = windows();
            for (View root : roots) {
                dump(root, "");
            }
            if (roots.isEmpty()) {
                return;
            }
            View main = activity.getWindow().getDecorView();
            int width = Math.max(1, main.getWidth());
            int height = Math.max(1, main.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            for (View root : roots) {
                canvas.save();
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/screen-" + (screen++) + ".png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot " + width + "x" + height + ": " + png);
        }

        static void dump(View view, String indent) {
            if (!view.isShown()) {
                return;
            }
            System.out.println(indent + describe(view));
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    dump(group.getChildAt(i), indent + "  ");
                }
            }
        }
    }
}
