/*
 * Does two jobs. It tracks the foreground activity in a weak reference through activity lifecycle
 * callbacks, and its factory methods return filled, unshown CommonDialogs. install must be called
 * with the Application first; until then getTopActivity returns null. The createDialog overloads
 * all end in the eight-argument form. The resource-id forms resolve their strings through the
 * app's resources, and the permission dialog is the plain OK/Cancel dialog.
 */
package app.cloud.game.core.ui.dialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.netease.android.cloudgame.application.CGApp;

import java.lang.ref.WeakReference;

/** Makes the app's dialogs, and knows the activity in front for dialogs made without one. */
public final class DialogManager {
    public static final DialogManager INSTANCE = new DialogManager();
    /**
     * Weak, so a tracked activity can still be collected. It starts empty, so the result is null
     * before install.
     */
    private static WeakReference<Activity> top = new WeakReference<>(null);

    private DialogManager() {
    }

    /** Starts following which activity is in front. */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                // Creation and resume both set the front activity. A new activity counts as front
                // from its creation, even before it resumes.
                top = new WeakReference<>(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                top = new WeakReference<>(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Cleared only when the destroyed activity is the tracked one; destroying a
                // background activity leaves the reference as it is. After clearing, it stays
                // empty until another activity is created or resumed.
                if (top.get() == a) {
                    top = new WeakReference<>(null);
                }
            }
        });
    }

    public static Activity getTopActivity() {
        Activity a = top.get();
        // A collected or finishing activity counts as absent, so no dialog is built over a closing
        // window.
        return a == null || a.isFinishing() ? null : a;
    }

    public static CommonDialog createDialog(Context context, String title, String message, String positive,
                                            String negative, View.OnClickListener positiveListener,
                                            View.OnClickListener negativeListener) {
        // The same dialog with no dismiss listener.
        return createDialog(context, title, message, positive, negative, positiveListener, negativeListener, null);
    }

    public static CommonDialog createDialog(Context context, String title, String message, String positive,
                                            String negative, View.OnClickListener positiveListener,
                                            View.OnClickListener negativeListener,
                                            DialogInterface.OnDismissListener onDismiss) {
        CommonDialog d = new CommonDialog(context);
        d.title = title;
        d.message = message;
        d.positiveText = positive;
        d.negativeText = negative;
        d.positiveListener = positiveListener;
        d.negativeListener = negativeListener;
        // A null listener is accepted here, and the dialog then has no dismiss listener.
        d.setOnDismissListener(onDismiss);
        return d;
    }

    /** A dialog of title and message with OK and Cancel. */
    public static CommonDialog createDialog(Context context, int titleRes, int messageRes,
                                            View.OnClickListener okListener, View.OnClickListener cancelListener) {
        // OK becomes the positive button and Cancel the negative one, both taken from the app's
        // common strings.
        return createDialog(context, str(titleRes), str(messageRes), str(com.netease.android.cloudgame.R.string.common_ok),
                str(com.netease.android.cloudgame.R.string.common_cancel), okListener, cancelListener);
    }

    /** Asks for a permission: OK grants the asking, Cancel refuses it. */
    public static CommonDialog createPermissionDialog(Context context, int titleRes, int messageRes,
                                                      View.OnClickListener okListener,
                                                      View.OnClickListener cancelListener) {
        // Identical to the OK/Cancel dialog; the listeners decide what OK and Cancel mean for the
        // permission.
        return createDialog(context, titleRes, messageRes, okListener, cancelListener);
    }

    public static CommonDialog createScreenShotDialog(Context context, int titleRes, int messageRes,
                                                      int positiveRes, int negativeRes,
                                                      View.OnClickListener positiveListener,
                                                      View.OnClickListener negativeListener) {
        return createDialog(context, str(titleRes), str(messageRes), str(positiveRes), str(negativeRes),
                positiveListener, negativeListener);
    }

    /**
     * Reads from the application's resources, not from the context passed to the dialog.
     */
    private static String str(int res) {
        return CGApp.getAppResources().getString(res);
    }
}
