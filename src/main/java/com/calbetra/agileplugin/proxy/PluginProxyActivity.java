/*
 * Hosts an activity class loaded from a plugin. Once the plugin is initialized, it builds an
 * instance of the plugin's activity by reflection and forwards lifecycle callbacks, input events,
 * menu callbacks and activity launches to that instance. While initialization has not succeeded,
 * every override falls back to the base activity behaviour, and onCreate shows a loading layout
 * instead. The inherited flag mInitSuccess picks the branch in each override; initCallback sets it
 * together with mPluginActivityObject, which is the object forwarded to. Before forwarding,
 * bundles and intent extras are given the plugin object's class loader so that types defined by
 * the plugin can be unmarshalled. When the plugin is not yet initialized, initPluginActivity
 * starts it and finishes initialization later from a callback, and recreate can then replay the
 * lifecycle by hand.
 */
package com.calbetra.agileplugin.proxy;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.calbetra.agileplugin.R;
import com.calbetra.agileplugin.runtime.PluginClassLoader;

import app.plugin.core.PluginInstaller;
import app.plugin.core.PluginManager;
import app.plugin.core.ViewProvider;
import app.plugin.launch.PluginInfo;
import app.plugin.lifecycle.ServiceHolder;
import app.plugin.start.DynamicProxyHelper;
import app.plugin.track.Event;
import app.plugin.track.EventDispatcher;

import app.plugin.util2.CommonUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class PluginProxyActivity extends SuperProxyActivity {
    /**
     * Returned by getActivityType to mark this activity as a proxy rather than the plugin class
     * itself.
     */
    public static final int ACTIVITY_TYPE_PROXY = 2;
    /**
     * Reassigned in onCreate from the plugin name, so log lines written before onCreate use this
     * default.
     */
    public String TAG = "APlugin";//代理子类可以重载TAG
    /**
     * Filled from the argument of initPluginActivity(ActivityInfo), from getPluginActivityInfo or
     * from initCallback; while it stays null, getThemeResource returns 0.
     */
    public ActivityInfo mActivityInfo=null;

    /**
     * 获取插件、Activity的标识
     * 由业务自行实现
     * @return 插件的activity名（通过此名字可以映射到真正activity类的）
     */
    //business should implement
    public abstract String getActivityName();

    /**
     * 该方法由业务自行实现，并返回当前activity所属插件的名称
     * @return 插件名字
     */
    //business should implement
    public abstract String getPluginName();

    /**
     * 返回ACTIVITY_TYPE_PROXY标识这个activity为代理activity。这个代理activity不是具体的插件类，而只是插件activity的代理。
     */
    public int getActivityType() {
        return ACTIVITY_TYPE_PROXY;
    }

    /**
     * proxy activity也需要一个TAG，根据pluginName，可以便于追查问题
     */

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Set first so that log lines from initPluginActivity already carry the plugin-specific
        // tag.
        TAG= CommonUtils.formatTag(getPluginName());
        // Reports creation with event type 3; the same dispatcher receives type 1 from
        // dispatchKeyEvent and type 2 from dispatchTouchEvent.
        EventDispatcher.dispatch(Event.create(getPluginName(),3,getActivityName()));
        // Skipped once a previous attempt succeeded; when recreate replays onCreate after a failed
        // or pending start, this retries the initialization.
        if (!mInitSuccess) {
            initPluginActivity();
        }
        // Kept so that recreate can pass the same bundle again when it replays onCreate and
        // onPostCreate.
        mSavedInstanceState = savedInstanceState;
        if (mInitSuccess) {
            //1.reset the mIntent & mSavedInstanceState's ClassLoader
            Intent intent = getIntent();
            // The plugin object's loader can resolve classes from the plugin, so extras and saved
            // state read later can contain plugin-defined Parcelable or Serializable types.
            ClassLoader classLoader =mPluginActivityObject.getClassLoader();
            if (intent != null) {
                intent.setExtrasClassLoader(classLoader);
            }
            if (mSavedInstanceState != null) {
                mSavedInstanceState.setClassLoader(classLoader);
            }
            //1.5 在插件activity的onCreate之前设置其theme
            ActivityImpl.setThemeResource(mPluginActivityObject,getThemeResource());
            //2.call ActivityImpl.onCreate
            ActivityImpl.onCreate(mPluginActivityObject,this.mSavedInstanceState);
        } else {
            //plugin is not ready yet: show the loading view
            showLoadingView();
            // The saved bundle is dropped here: without the plugin loader, restoring it could fail
            // on classes that only the plugin defines.
            super.onCreate(null);
        }
    }

    @Deprecated
    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The plugin's dialog is preferred; a null result falls through to the host
        // implementation.
        if (mInitSuccess) {
            //1.reset args's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();
            if (args != null) {
                args.setClassLoader(classLoader);
            }
            //2.call ActivityImpl.onCreateDialog
            Dialog dialog = ActivityImpl.onCreateDialog(mPluginActivityObject,id, args);
            if (dialog != null) {
                return dialog;
            }
        }

        // Reached with null args both when init has not succeeded and when the plugin returned no
        // dialog, so the host never reads plugin-typed arguments.
        return super.onCreateDialog(id, null);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        if (mInitSuccess) {
            //1.reset savedInstanceState's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();
            if (savedInstanceState != null) {
                savedInstanceState.setClassLoader(classLoader);
            }
            // super.onPostCreate is not called on the success path; the forwarded call is the only
            // handling.
            ActivityImpl.onPostCreate(mPluginActivityObject,savedInstanceState);
            return;
        }
        // Null is passed for the same reason as in onCreate: the host must not read state that may
        // hold plugin classes.
        super.onPostCreate(null);
    }

    /**
     * 恢复 plugin activity instance
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (mInitSuccess) {
            //1.reset savedInstanceState's ClassLoader
            ClassLoader classLoader =  mPluginActivityObject.getClassLoader();
            if (savedInstanceState != null) {
                savedInstanceState.setClassLoader(classLoader);
            }

            //2.call ActivityImpl.onRestoreInstanceState
            ActivityImpl.onRestoreInstanceState(mPluginActivityObject,savedInstanceState);
            return;
        }

        //HOOK，默认系统类型后不解序列化成Bundle对象，以避免出现未知类的解析异常
        try {
            // Reflects into BaseBundle's parcelled payload. A null bundle makes field.set throw
            // inside the try, so the exception is printed and the method returns normally.
            Field field = BaseBundle.class.getDeclaredField("mParcelledData");
            field.setAccessible(true);
            // An empty Parcel leaves nothing to unmarshal, so the host activity restores no view
            // state from this bundle.
            field.set(savedInstanceState, Parcel.obtain());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 代理 plugin activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mInitSuccess) {
            //1.reset outState's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();
            if (outState != null) {
                outState.setClassLoader(classLoader);
            }
            // The plugin object writes its state into outState; the host's own view state is not
            // saved on this path because super is skipped.
            ActivityImpl.onSaveInstanceState(this.mPluginActivityObject,outState);
            return;
        }

        super.onSaveInstanceState(outState);
    }

    public void showLoadingView(){
        // The layout must provide the ids parent and hint, which are looked up below.
        setContentView(R.layout.agileplugin_activity_proxy);
		//在代理Activity里创建一个1*1的不可见SurfaceView
        ViewGroup parent=(ViewGroup)findViewById(R.id.parent);
		try {
			SurfaceView surfaceView=new SurfaceView(this);
			surfaceView.setVisibility(View.INVISIBLE);
			// Added with a width and height of 1 pixel, after any earlier child, and before the
			// theme check, so it is present even when the method returns early.
			parent.addView(surfaceView, 1, 1);
		}catch (Throwable e){
			e.printStackTrace();
		}
        try {
            // Reads the manifest entry of this proxy component; a proxy declared with its own
            // theme keeps the layout's default visibility and gets no provider view.
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(),0);
            int theme = info.theme;
            if(theme != 0) {
                // Returning here skips both setting parent visible and asking the ViewProvider for
                // a view.
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        parent.setVisibility(View.VISIBLE);
        // The provider is optional and global to PluginManager; it can supply a loading view per
        // plugin name.
        ViewProvider installer = PluginManager.getInstance().viewProvider;
        if(installer != null){
            View view = installer.createView(getPluginName());
            if(view != null){
                findViewById(R.id.hint).setVisibility(View.GONE);
                // Inserted at index 0, so the provider's view comes before the SurfaceView in
                // child order, and the default hint is hidden in its place.
                parent.addView(view,0);
            }
        }
    }
    @Override
    public void startActivities(Intent[] intents) {
        // Routes through the two-argument overload so that both entry points share the same
        // preparation.
        startActivities(intents, null);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        if (this.mInitSuccess) {
            //1.reset the intents[] & options' ClassLoader
            for (Intent intent: intents) {
                // Each intent is adjusted according to whether the plugin uses optimized startup;
                // there is no DynamicProxyHelper path for batches, so the host always launches
                // them.
                CommonUtils.stripComponentSuffix(intent, PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp());
            }

            ClassLoader classLoader = mPluginActivityObject.getClassLoader();
            if (options != null) {
                options.setClassLoader(classLoader);
            }
        }
        // Called in both branches; only the preparation above depends on initialization.
        super.startActivities(intents, options);
    }

    @Override
    public void startActivity(Intent intent) {
        startActivity(intent, null);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Order matters: the options loader is set and the intent is adjusted before the helper
        // sees them, and the same adjusted intent goes to super if the helper declines.
        if (mInitSuccess) {
            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();
            if (options != null) {
                options.setClassLoader(classLoader);
            }
            //2.call DynamicProxyHelper startActivity
            PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());
            CommonUtils.stripComponentSuffix(intent, installer.isOptStartUp());
            // A true result means the helper performed the launch itself, so the host must not
            // start the activity a second time.
            if (DynamicProxyHelper.startActivity(installer,this, intent, options)) {
                return;
            }
        }

        // Reached when init has not succeeded or when DynamicProxyHelper returned false.
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode, null);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (mInitSuccess) {
            // The installer is looked up once and used both for the suffix adjustment and for the
            // helper call.
            PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());

            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }

            CommonUtils.stripComponentSuffix(intent, installer.isOptStartUp());
            //2.call DynamicProxyHelper startActivityForResult
            if (DynamicProxyHelper.startActivityForResultFromActivity(installer,this, intent, requestCode,
                    options)) {
                return;
            }
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        startActivityFromChild(child, intent, requestCode, null);
    }

    @Override
    public void startActivityFromChild( Activity child,  Intent intent, int requestCode, Bundle options) {
        // Follows the same order as startActivityForResult but also passes the child activity, so
        // the result can be routed to that child.
        if (mInitSuccess) {
            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }

            //2.call DynamicProxyHelper startActivityForResult
            PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());
            CommonUtils.stripComponentSuffix(intent, installer.isOptStartUp());
            // A false return falls through to super with the already adjusted intent.
            if (DynamicProxyHelper.startActivityForResult(installer,this, child, intent, requestCode,
                    options)) {
                return;
            }
        }

        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment( Fragment fragment,  Intent intent, int requestCode) {
        startActivityFromFragment(fragment, intent, requestCode, null);
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // Same pattern with the requesting fragment handed to the helper, so the result can be
        // delivered back to it.
        if (mInitSuccess) {
            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }

            //2.call DynamicProxyHelper startActivityForResult
            PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());
            CommonUtils.stripComponentSuffix(intent, installer.isOptStartUp());
            if (DynamicProxyHelper.startActivityForResultFromFragment(installer,this, fragment, intent, requestCode,
                    options)) {
                return;
            }
        }

        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded( Intent intent, int requestCode) {
        return startActivityIfNeeded(intent, requestCode, null);
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        // Only the options loader and the intent are adjusted; the launch itself is always left to
        // the host implementation.
        if (mInitSuccess) {
            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }

            //2.adjust the intent for the plugin
            CommonUtils.stripComponentSuffix(intent, PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp());
        }

        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public void startIntentSenderForResult( IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags,null);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        // An IntentSender cannot be rewritten, so only the options bundle gets the plugin loader.
        if (mInitSuccess) {
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }
        }
        super.startIntentSenderForResult(intent,requestCode, fillInIntent, flagsMask, flagsValues,extraFlags,options);
    }


    @Override
    public boolean startNextMatchingActivity(Intent intent) {
        return startNextMatchingActivity(intent, null);
    }

    @Override
    public boolean startNextMatchingActivity(Intent intent, Bundle options) {
        // As in startActivityIfNeeded, the intent is adjusted and the host performs the match.
        if (mInitSuccess) {
            //1.reset options's ClassLoader
            ClassLoader classLoader = mPluginActivityObject.getClassLoader();

            if (options!=null) {
                options.setClassLoader(classLoader);
            }

            //2.adjust the intent for the plugin
            CommonUtils.stripComponentSuffix(intent, PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp());
        }
        return super.startNextMatchingActivity(intent, options);
    }

	@Override
	public void recreate(){
        // Plugin manifest metadata can force a real recreate even before initialization has
        // succeeded.
        ActivityInfo activityInfo = getPluginActivityInfo();
        boolean forceRecreate = false;
        if (activityInfo != null ){
            Bundle metaData = activityInfo.metaData;
            if (metaData != null){
                // Missing metadata or a missing key leaves forceRecreate false.
                forceRecreate = metaData.getBoolean("agile_force_recreate",false);
            }
        }
        //mInitSuccess可能为false：此时手动重放生命周期
		if (mInitSuccess || forceRecreate){
			super.recreate();
		}else {
            // Replay happens only while getActivityState() is at least STATE_CREATED and below
            // STATE_PAUSED; in any other state the call does nothing at all.
            if (getActivityState()>=STATE_CREATED&&
                    getActivityState()<STATE_PAUSED){
                // Because mInitSuccess is still false, this onCreate calls initPluginActivity
                // again; if the plugin is ready by now, the forwarding path of onCreate can run.
                onCreate(mSavedInstanceState);
                onStart();
                onPostCreate(mSavedInstanceState);
                onResume();
                onPostResume();
                // The order onCreate, onStart, onPostCreate, onResume, onPostResume, then a focus
                // change with the current focus, brings the plugin object up to the state the host
                // already reached.
                onWindowFocusChanged(hasWindowFocus());
            }
        }

	}

    /**
     * Callers get the plugin object when available and the proxy itself otherwise, so the result
     * is never null.
     */
    public Activity getPluginActivity() {
        if (mInitSuccess) {
            return mPluginActivityObject;
        }

        return this;
    }

    @Override
    public ClassLoader getClassLoader() {
        // Host code that asks this activity for its loader gets the plugin loader once init
        // succeeded, so plugin classes resolve through it.
        if (mInitSuccess) {
            return mPluginActivityObject.getClassLoader();
        }

        return super.getClassLoader();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (mInitSuccess) {
            return mPluginActivityObject.dispatchGenericMotionEvent(ev);
        }

        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        EventDispatcher.dispatch(Event.create(getPluginName(),1,event));
        if (mInitSuccess) {
            // Key events go through ActivityImpl, while the other dispatch methods call the plugin
            // object directly.
            return ActivityImpl.dispatchKeyEvent(mPluginActivityObject, event);
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.dispatchKeyShortcutEvent(event);
        }

        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.dispatchPopulateAccessibilityEvent(event);
        }

        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is reported before any routing, whether or not init has succeeded.
        EventDispatcher.dispatch(Event.create(getPluginName(),2,ev));
        if (mInitSuccess) {
            return mPluginActivityObject.dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        if (mInitSuccess) {
            return mPluginActivityObject.dispatchTrackballEvent(ev);
        }

        return super.dispatchTrackballEvent(ev);
    }

    public int getThemeResource() {
        // 0 means no theme; onCreate passes it to ActivityImpl.setThemeResource either way.
        if (mActivityInfo != null) {
            return mActivityInfo.getThemeResource();
        }
        return 0;
    }

    public ActivityInfo getPluginActivityInfo() {

        try {
            // Returns null when the plugin is unknown, has no package info, lists no activity with
            // a matching name, or any exception occurs during the lookup.
            PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());
            if (installer == null) {
                return null;
            }
            PackageInfo packageInfo = installer.packageInfo;
            if (packageInfo == null) {
                return null;
            }
            // A linear scan comparing each declared activity name with getActivityName(); the
            // first exact match wins.
            for (ActivityInfo info : packageInfo.activities) {
                if (info.name.equals(getActivityName())) {
                    return info;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }


    /**
     * 需要根据插件的标识及当前activity名，找到并反射插件的activity
     */
    public void initPluginActivity() {
        // Passing null keeps whatever mActivityInfo already holds.
        initPluginActivity(null);
    }
    public void initPluginActivity(ActivityInfo activityInfo) {
        if (activityInfo != null){
            mActivityInfo = activityInfo;
        }
        // When the plugin is initialized, the setup finishes synchronously; otherwise it is
        // deferred to the callback given to startAndDoInit.
        if (isPluginReady()) {
            initAfterPluginReady(false);
        } else {
            //插件尚未就绪：先启动插件，加载完成后再完成初始化
            Log.e(TAG, "plugin for " + getActivityName() + " has not ready, start init it.");
            Intent intent =this.getIntent();
            PluginInfo pluginInfo = null;
            if(intent != null){
                // The launching intent may carry a serialized PluginInfo under agile_plugin_info;
                // without it the proxy is built from the plugin name alone.
                pluginInfo = PluginInfo.fromJson(intent.getStringExtra("agile_plugin_info"));
            }
            PluginProxy proxy = pluginInfo == null ?new PluginProxy(getPluginName()):new PluginProxy(pluginInfo);
            proxy.startAndDoInit(new Runnable() {
                @Override
                public void run() {
                    // reInit is true here because the activity already went through onCreate with
                    // the loading view when this callback runs.
                    initAfterPluginReady(true);
                }
            });
        }
    }

    public boolean isPluginReady(){
        return PluginManager.getInstance().isPluginInitialized(getPluginName());
    }

    private void initAfterPluginReady(boolean reInit) {
        Class targetClazz = getRealActivityClazz();
        // Without a class, nothing sets mInitSuccess, so every override keeps using the host
        // fallback.
        if (targetClazz == null) {
            return;
        }

        //create the plugin activity object
        Activity activity = initActivityObject(targetClazz);

        // The info found in the plugin's package replaces any value given earlier; a failed lookup
        // keeps the earlier one.
        ActivityInfo activityInfo = getPluginActivityInfo();
        if(activityInfo != null){
            mActivityInfo = activityInfo;
        }

        //invoke real activity's initPluginActivity method
        if ( PluginProxy.isProxyActivity(activity)) {
            try {
                Method initPluginActivity = targetClazz.getMethod("initPluginActivity", ActivityInfo.class);
                initPluginActivity.invoke(activity,mActivityInfo);
            } catch (Exception e) {
                Log.e(TAG, "invoke install plugin fail: ", e);
            }
        } else if(PluginProxy.isPluginActivity(activity)){
            getActivityName();
            // For a real plugin activity, the info, the host activity, the new object and the
            // reInit flag are handed to PluginProxy to complete the setup.
            PluginProxy.initCallback(mActivityInfo, mRealActivity, activity, reInit);
        }
    }

    /**
     * get current activitys'real class.
     */
    private Class getRealActivityClazz() {
        // Assumes the plugin is registered; the installer supplies the class loader for the
        // plugin's classes.
        PluginInstaller installer = PluginManager.getInstance().getPlugin(getPluginName());
        PluginClassLoader pluginClassLoader = installer.pluginClassLoader;
        Class targetActivityClazz = null;
        String targetClazzName = this.getActivityName();
        try {
            // With optimized startup, the activity name is mapped to another class name and loaded
            // through loadClass; otherwise loadOwnClass loads the declared name.
            if(PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp()) {
                String optActivityName = PluginProxy.getOptComponentName(getPluginName(), getActivityName());
                targetClazzName = optActivityName;
                targetActivityClazz = pluginClassLoader.loadClass(optActivityName);
            }else {
                targetActivityClazz = pluginClassLoader.loadOwnClass(targetClazzName);
            }

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "get real activity class fail: ", e);
        }
        if (targetActivityClazz == null) {
            // Logged with the name actually tried, which is the mapped name under optimized
            // startup.
            Log.e(TAG ,"activity init fail, can not found class: " + targetClazzName);
        }

        return targetActivityClazz;
    }

    //要求子类必须是Activity，并且要求子类必须有一个无参的构造函数。
    private Activity initActivityObject(Class<?> activityClazz) {
        try {
            if (activityClazz != null) {
                // newInstance needs an accessible no-argument constructor; a missing one lands in
                // the catch below and the method returns null.
                Activity pluginActivity = (Activity) activityClazz.newInstance();
                // The context is created from the plugin's application for the display of the host
                // window: the decor view's display when the view is attached, else the window
                // manager's default display.
                Context context = PluginManager.getInstance().getPlugin(getPluginName()).pluginApplication
                        .createDisplayContext(mRealActivity.getWindow().getDecorView().getDisplay() == null
                        ? mRealActivity.getWindowManager().getDefaultDisplay()
                        : mRealActivity.getWindow().getDecorView().getDisplay());
                // The target class must expose a public initContext(Activity, Context), such as
                // the one in this class; getMethod only finds public methods.
                Method initContext = activityClazz.getMethod("initContext", Activity.class, Context.class);
                initContext.setAccessible(true);
                initContext.invoke(pluginActivity, mRealActivity, context);
                return pluginActivity;
            } else {
                Log.e(TAG, "activity init fail, can not found activity: " + getActivityName());
            }
        } catch (Exception e) {
            // Any failure during construction, context creation or the reflective call is logged,
            // and null is returned.
            Log.e(TAG, "activity init fail: " + getActivityName(), e);
        }
        return null;
    }

    //invoked reflectively from initActivityObject
    public void initContext(Activity proxyActivity, Context context) {
        // Stores the host proxy so that this instance can refer back to the activity that is
        // actually running.
        mRealActivity = proxyActivity;
        // A ContextWrapper accepts a base context only once, so this must be called on a freshly
        // constructed instance before anything else attaches one.
        attachBaseContext(context);
    }

    public void initCallback(ActivityInfo activityInfo, Activity pluginActivityObject, boolean reInit) {
        // On the asynchronous path, nothing is recorded here; mRealActivity is recreated instead,
        // and initialization is expected to happen again in the new pass.
        if (reInit) {
            mRealActivity.recreate();
            return;
        }
        mActivityInfo = activityInfo;
        // From here on, every override forwards to pluginActivityObject instead of the host
        // behaviour.
        mInitSuccess = true;
        mPluginActivityObject = pluginActivityObject;
    }

    public boolean _requestWindowFeature(int featureId){
        // Both branches make the same call; past STATE_NONE it only logs, because a window feature
        // requested after content is set does not take effect without recreating the activity.
        if(getActivityState()>STATE_NONE){

            Log.e(TAG,"need to recreate: "+getActivityName()+", flag is "+featureId);
            return requestWindowFeature(featureId);
        }
        return requestWindowFeature(featureId);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        // Notification-style callbacks like this one reach the plugin object first and then the
        // host as well.
        if (mInitSuccess) {
            mPluginActivityObject.onActionModeFinished(mode);
        }
        super.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (mInitSuccess) {
            mPluginActivityObject.onActionModeStarted(mode);
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mInitSuccess) {
            // The plugin gets the result first, and the host implementation still runs afterwards.
            ActivityImpl.onActivityResult(mPluginActivityObject, requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        if (mInitSuccess) {
            ActivityImpl.onApplyThemeResource(mPluginActivityObject, theme, resid, first);
        }
        super.onApplyThemeResource(theme, resid, first);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Unlike the notify-then-super callbacks, this one replaces the host behaviour once init
        // succeeded.
        if (mInitSuccess) {
            mPluginActivityObject.onAttachFragment(fragment);
            return;
        }
        super.onAttachFragment(fragment);
    }

    @Override
    public void onAttachedToWindow() {
        if (mInitSuccess) {
            mPluginActivityObject.onAttachedToWindow();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        if (mInitSuccess) {
            // super.onBackPressed is skipped, so the plugin decides whether the activity finishes.
            mPluginActivityObject.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onChildTitleChanged(Activity childActivity, CharSequence title) {
        if (mInitSuccess) {
            ActivityImpl.onChildTitleChanged(mPluginActivityObject, childActivity, title);
        }
        super.onChildTitleChanged(childActivity, title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mInitSuccess) {
            // Only the plugin object sees the change; the host implementation is not called on
            // this path.
            mPluginActivityObject.onConfigurationChanged(newConfig);
            return;
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged() {
        if (mInitSuccess) {
            mPluginActivityObject.onContentChanged();
        }
        super.onContentChanged();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The plugin is asked first; a false answer lets the host handle the item too.
        if (mInitSuccess && mPluginActivityObject.onContextItemSelected(item)) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        if (mInitSuccess) {
            mPluginActivityObject.onContextMenuClosed(menu);
        }
        super.onContextMenuClosed(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (mInitSuccess) {
            mPluginActivityObject.onCreateContextMenu(menu, v, menuInfo);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public CharSequence onCreateDescription() {
        if (mInitSuccess) {
            // A null description from the plugin falls back to the host's description.
            CharSequence description = mPluginActivityObject.onCreateDescription();
            if (description != null) {
                return description;
            }
        }
        return super.onCreateDescription();
    }

    @Deprecated
    @Override
    public Dialog onCreateDialog(int id) {
        if (mInitSuccess) {
            // Same null fallback as the two-argument variant, without any bundle to prepare.
            Dialog dialog = ActivityImpl.onCreateDialog(mPluginActivityObject, id);
            if (dialog != null) {
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true as soon as the plugin returns true means the host's menu creation is
        // skipped in that case.
        if (mInitSuccess && mPluginActivityObject.onCreateOptionsMenu(menu)) {
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (mInitSuccess && mPluginActivityObject.onCreatePanelMenu(featureId, menu)) {
            return true;
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (mInitSuccess) {
            // A null view from the plugin lets the host create the panel view.
            View view = mPluginActivityObject.onCreatePanelView(featureId);
            if (view != null) {
                return view;
            }
        }
        return super.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreateThumbnail(Bitmap outBitmap, Canvas canvas) {
        if (mInitSuccess && mPluginActivityObject.onCreateThumbnail(outBitmap, canvas)) {
            return true;
        }
        return super.onCreateThumbnail(outBitmap, canvas);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (mInitSuccess) {
            // With a parent view, the plugin's result is returned even when it is null, unlike the
            // three-argument variant below, which falls back on null.
            return mPluginActivityObject.onCreateView(parent, name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if (mInitSuccess) {
            View view = mPluginActivityObject.onCreateView(name, context, attrs);
            if (view != null) {
                return view;
            }
        }
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onDestroy() {
        // Cleared before branching, so it runs on every destroy whether or not init succeeded.
        ServiceHolder.clear();
        if (mInitSuccess) {
            // super.onDestroy is not called on the success path; the forwarded call is the only
            // handling.
            ActivityImpl.onDestroy(mPluginActivityObject);
            return;
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (mInitSuccess) {
            mPluginActivityObject.onDetachedFromWindow();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        if (mInitSuccess) {
            // Input callbacks return the plugin's answer as is, so a false result is not retried
            // on the host.
            return mPluginActivityObject.onGenericMotionEvent(event);
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onKeyLongPress(keyCode, event);
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onKeyMultiple(keyCode, repeatCount, event);
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onKeyShortcut(keyCode, event);
        }
        return super.onKeyShortcut(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onKeyUp(keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        if (mInitSuccess) {
            // Memory callbacks go only to the plugin object once init succeeded.
            mPluginActivityObject.onLowMemory();
            return;
        }
        super.onLowMemory();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (mInitSuccess && mPluginActivityObject.onMenuItemSelected(featureId, item)) {
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (mInitSuccess && mPluginActivityObject.onMenuOpened(featureId, menu)) {
            return true;
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mInitSuccess) {
            // The plugin object sees the new intent first, and then the host's onNewIntent runs as
            // well.
            ActivityImpl.onNewIntent(mPluginActivityObject, intent);
        }
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mInitSuccess && mPluginActivityObject.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if (mInitSuccess) {
            mPluginActivityObject.onOptionsMenuClosed(menu);
        }
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (mInitSuccess) {
            mPluginActivityObject.onPanelClosed(featureId, menu);
        }
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onPause() {
        if (mInitSuccess) {
            // Lifecycle steps from here on go through ActivityImpl, and super is skipped when init
            // succeeded.
            ActivityImpl.onPause(mPluginActivityObject);
            return;
        }
        super.onPause();
    }

    @Override
    public void onPostResume() {
        if (mInitSuccess) {
            ActivityImpl.onPostResume(mPluginActivityObject);
            return;
        }
        super.onPostResume();
    }

    @Deprecated
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        if (mInitSuccess) {
            // Both the plugin object and the host prepare the dialog.
            ActivityImpl.onPrepareDialog(mPluginActivityObject, id, dialog);
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mInitSuccess && mPluginActivityObject.onPrepareOptionsMenu(menu)) {
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (mInitSuccess && mPluginActivityObject.onPreparePanel(featureId, view, menu)) {
            return true;
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API 23, neither the plugin object nor the host implementation is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mInitSuccess) {
                mPluginActivityObject.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onRestart() {
        if (mInitSuccess) {
            ActivityImpl.onRestart(mPluginActivityObject);
            return;
        }
        super.onRestart();
    }

    @Override
    public void onResume() {
        if (mInitSuccess) {
            ActivityImpl.onResume(mPluginActivityObject);
            return;
        }
        super.onResume();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        if (mInitSuccess) {
            // A non-null object from the plugin is retained; otherwise the host's value is used.
            Object instance = mPluginActivityObject.onRetainNonConfigurationInstance();
            if (instance != null) {
                return instance;
            }
        }
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public boolean onSearchRequested() {
        // The host's search is started only when the plugin did not handle the request.
        if (mInitSuccess && mPluginActivityObject.onSearchRequested()) {
            return true;
        }
        return super.onSearchRequested();
    }

    @Override
    public void onStart() {
        if (mInitSuccess) {
            ActivityImpl.onStart(mPluginActivityObject);
            return;
        }
        super.onStart();
    }

    @Override
    public void onStateNotSaved() {
        if (mInitSuccess) {
            // Both the plugin object and the host are notified.
            ActivityImpl.onStateNotSaved(mPluginActivityObject);
        }
        super.onStateNotSaved();
    }

    @Override
    public void onStop() {
        if (mInitSuccess) {
            ActivityImpl.onStop(mPluginActivityObject);
            return;
        }
        super.onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        if (mInitSuccess) {
            ActivityImpl.onTitleChanged(mPluginActivityObject, title, color);
        }
        super.onTitleChanged(title, color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (mInitSuccess) {
            return mPluginActivityObject.onTrackballEvent(event);
        }
        return super.onTrackballEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        if (mInitSuccess) {
            mPluginActivityObject.onTrimMemory(level);
            return;
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onUserInteraction() {
        if (mInitSuccess) {
            // Notification-style callback: the plugin object is called first and the host
            // implementation still runs.
            mPluginActivityObject.onUserInteraction();
        }
        super.onUserInteraction();
    }

    @Override
    public void onUserLeaveHint() {
        if (mInitSuccess) {
            ActivityImpl.onUserLeaveHint(mPluginActivityObject);
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        if (mInitSuccess) {
            // Only the plugin object sees attribute changes once init succeeded; the host
            // implementation is not called on this path.
            mPluginActivityObject.onWindowAttributesChanged(params);
            return;
        }
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mInitSuccess) {
            // Also called by the manual replay in recreate with the current focus.
            mPluginActivityObject.onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (mInitSuccess) {
            // A null mode from the plugin lets the host start its default action mode.
            ActionMode mode = mPluginActivityObject.onWindowStartingActionMode(callback);
            if (mode != null) {
                return mode;
            }
        }
        return super.onWindowStartingActionMode(callback);
    }
}
