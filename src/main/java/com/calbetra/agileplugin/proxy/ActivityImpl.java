/*
 * Invokes Activity lifecycle and callback methods on a given activity through reflection, so code
 * outside the activity can drive methods that Activity declares as protected. Each lookup is made
 * on android.app.Activity with getDeclaredMethod and made accessible. Method.invoke dispatches
 * virtually, so any override in the activity's own class runs. Each method catches every
 * Exception: the core lifecycle steps and setThemeResource log to the "APlugin" tag, the rest
 * print the stack trace. Failed calls that return a value give null for dialogs and false for key
 * events. setThemeResource is the exception to the lookup pattern: it searches the runtime class
 * for a public method instead.
 */
package com.calbetra.agileplugin.proxy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Method;

public class ActivityImpl {
    /**
     * Because invoke dispatches virtually, an onSaveInstanceState override in the activity's
     * subclass runs, not only the base Activity code.
     */
    public static void onSaveInstanceState(Activity activity, Bundle bundle) {
        try {
            // getDeclaredMethod on Activity.class finds protected members declared there, which
            // getMethod would miss. The lookup repeats on every call and is not cached.
            Method method = Activity.class.getDeclaredMethod("onSaveInstanceState", Bundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failures here are logged with Log.e under "APlugin" rather than printed, as with onStart,
     * onResume, onPause, onStop, onRestart and onDestroy.
     */
    public static void onCreate(Activity activity, Bundle bundle) {
        try {
            Method method = Activity.class.getDeclaredMethod("onCreate", Bundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle);
        } catch (Exception e) {
            // An exception thrown by the activity's own onCreate arrives wrapped in
            // InvocationTargetException and ends here, so it never reaches the caller.
            Log.e("APlugin", "activity onCreate fail: ", e);
        }
    }

    /**
     * Returns null both when the activity creates no dialog and when reflection fails, so callers
     * cannot tell the two apart.
     */
    public static Dialog onCreateDialog(Activity activity, int id) {
        try {
            // Integer.TYPE matches the primitive int parameter; Integer.class would not resolve
            // the method.
            Method method = Activity.class.getDeclaredMethod("onCreateDialog", Integer.TYPE);
            method.setAccessible(true);
            // id is boxed for invoke and unboxed again by reflection to match the int parameter.
            return (Dialog) method.invoke(activity, id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Bundle-taking overload; it follows the same null-on-failure rule as the single-argument
     * version.
     */
    public static Dialog onCreateDialog(Activity activity, int id, Bundle args) {
        try {
            Method method = Activity.class.getDeclaredMethod("onCreateDialog", Integer.TYPE, Bundle.class);
            method.setAccessible(true);
            return (Dialog) method.invoke(activity, id, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lifecycle step, so failures go to Log.e under "APlugin".
     */
    public static void onDestroy(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onDestroy");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onDestroy fail: ", e);
        }
    }

    /**
     * Exceptions thrown inside the activity's onNewIntent are only printed and do not propagate.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        try {
            Method method = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(activity, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPause(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onPause");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onPause fail: ", e);
        }
    }

    public static void onPostCreate(Activity activity, Bundle bundle) {
        try {
            Method method = Activity.class.getDeclaredMethod("onPostCreate", Bundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(21)
    public static void onPostCreate(Activity activity, Bundle bundle, PersistableBundle persistableBundle) {
        try {
            Method method = Activity.class.getDeclaredMethod("onPostCreate", Bundle.class, PersistableBundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle, persistableBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPostResume(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onPostResume");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * int and Dialog parameters are matched by Integer.TYPE and Dialog.class, in the same order as
     * the Activity declaration.
     */
    public static void onPrepareDialog(Activity activity, int id, Dialog dialog) {
        try {
            Method method = Activity.class.getDeclaredMethod("onPrepareDialog", Integer.TYPE, Dialog.class);
            method.setAccessible(true);
            method.invoke(activity, id, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onRestoreInstanceState(Activity activity, Bundle bundle) {
        try {
            Method method = Activity.class.getDeclaredMethod("onRestoreInstanceState", Bundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same API 21 requirement as the PersistableBundle onPostCreate.
     */
    @TargetApi(21)
    public static void onRestoreInstanceState(Activity activity, Bundle bundle, PersistableBundle persistableBundle) {
        try {
            Method method = Activity.class.getDeclaredMethod("onRestoreInstanceState", Bundle.class, PersistableBundle.class);
            method.setAccessible(true);
            method.invoke(activity, bundle, persistableBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onStop(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onStop");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onStop fail: ", e);
        }
    }

    public static void onUserLeaveHint(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onUserLeaveHint");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean dispatchKeyEvent(Activity activity, KeyEvent keyEvent) {
        // Starts false, so a failed lookup or invocation reports the key event as not handled.
        boolean handled = false;
        try {
            Method method = Activity.class.getDeclaredMethod("dispatchKeyEvent", KeyEvent.class);
            method.setAccessible(true);
            handled = (Boolean) method.invoke(activity, keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Both int parameters are listed as Integer.TYPE in declaration order; the primitive
            // types must match exactly for the lookup to succeed.
            Method method = Activity.class.getDeclaredMethod("onActivityResult", Integer.TYPE, Integer.TYPE, Intent.class);
            method.setAccessible(true);
            method.invoke(activity, requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onApplyThemeResource(Activity activity, Resources.Theme theme, int resid, boolean first) {
        try {
            // Boolean.TYPE matches the primitive boolean parameter; first is boxed for invoke.
            Method method = Activity.class.getDeclaredMethod("onApplyThemeResource", Resources.Theme.class, Integer.TYPE, Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(activity, theme, resid, first);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setThemeResource(Activity activity, int resid) {
        try {
            // Unlike the other methods, this searches the activity's runtime class with getMethod,
            // which finds only public methods, inherited ones included. The activity must expose a
            // public setThemeResource(int), otherwise NoSuchMethodException is logged. int.class
            // is the same Class object as Integer.TYPE.
            Method method = activity.getClass().getMethod("setThemeResource", int.class);
            method.setAccessible(true);
            method.invoke(activity, resid);
        } catch (Exception e) {
            Log.e("APlugin", "activity setThemeResource fail: ", e);
        }
    }

    public static void onChildTitleChanged(Activity activity, Activity childActivity, CharSequence title) {
        try {
            Method method = Activity.class.getDeclaredMethod("onChildTitleChanged", Activity.class, CharSequence.class);
            method.setAccessible(true);
            method.invoke(activity, childActivity, title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onStateNotSaved(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onStateNotSaved");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * color is passed as a primitive int, matched with Integer.TYPE.
     */
    public static void onTitleChanged(Activity activity, CharSequence title, int color) {
        try {
            Method method = Activity.class.getDeclaredMethod("onTitleChanged", CharSequence.class, Integer.TYPE);
            method.setAccessible(true);
            method.invoke(activity, title, color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logged like the other lifecycle steps.
     */
    public static void onRestart(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onRestart");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onRestart fail: ", e);
        }
    }

    public static void onResume(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onResume");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onResume fail: ", e);
        }
    }

    /**
     * Logged like the other lifecycle steps.
     */
    public static void onStart(Activity activity) {
        try {
            Method method = Activity.class.getDeclaredMethod("onStart");
            method.setAccessible(true);
            method.invoke(activity);
        } catch (Exception e) {
            Log.e("APlugin", "activity onStart fail: ", e);
        }
    }
}
