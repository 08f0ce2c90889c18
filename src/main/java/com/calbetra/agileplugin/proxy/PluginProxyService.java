/*
 * Stands in for a plugin's Service on the host side: it creates the plugin's real Service object
 * lazily and forwards lifecycle calls to it. The first onStartCommand, onBind or onRebind goes
 * through checkInit, which runs init at once when the plugin is initialized, or otherwise asks
 * PluginProxy to start the plugin and run init as its callback. init loads the service class
 * through the plugin's class loader, instantiates it, attaches the plugin Application as its base
 * context and calls its onCreate. Every forward is gated on mInitSuccess, and the real service's
 * class loader is set on the intent's extras first.
 */
package com.calbetra.agileplugin.proxy;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.calbetra.agileplugin.runtime.PluginClassLoader;

import app.plugin.core.PluginManager;
import app.plugin.launch.PluginInfo;

import java.lang.reflect.Method;

import app.plugin.util2.CommonUtils;

/**
 * 代理Service
 * 工作机制：首次启动时加载插件Service对象并调用其onCreate方法，
 * 之后的调用直接转发给该插件Service对象（不会再调到onCreate）
 */

public abstract class PluginProxyService extends Service {
	/**
	 * 插件Service对象
	 */
	public Service mRealServiceObject;
	/**
	 * 获取插件Service是否创建成功
	 */
	public boolean mInitSuccess = false;
	/**
	 * Set before any loading starts, so once checkInit has begun, later calls return immediately,
	 * even if init failed or is still deferred; a failed init therefore leaves every later call on
	 * the fallback path.
	 */
	public boolean hasInit = false;

	/**
	 * Evaluated while this base class is being constructed, so getPluginName runs before any
	 * subclass field initializers have run.
	 */
	public final String TAG = CommonUtils.formatTag(getPluginName());

	public abstract String getPluginName();

	public abstract String getServiceName();

	public boolean isPluginReady() {
		return PluginManager.getInstance().isPluginInitialized(getPluginName());
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * attachBaseContext is protected on ContextWrapper, so it is reached by reflection. A service
	 * made with newInstance has no base context until this call. A failure is only logged, so init
	 * still goes on to call onCreate.
	 */
	private void attachPluginContext(Service realService, Context pluginContext) {
		try {
			Method attachBaseContextMethod = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
			attachBaseContextMethod.setAccessible(true);
			attachBaseContextMethod.invoke(realService, pluginContext);
		} catch (Exception e) {
			Log.e(TAG, "service attachBaseContext fail: ", e);
		}
	}

	public void checkInit(final Intent intent) {
		if (hasInit) {
			return;
		}

		hasInit = true;

		if (!isPluginReady()) {
			Log.e(TAG, "check plugin " + getPluginName() + " not ready! it should be intercept before start: " + getServiceName() + ", intent: " + intent);
			// The plugin info may arrive as JSON in the "agile_plugin_info" extra; with no intent,
			// PluginProxy is built from the plugin name alone. init then runs from the callback,
			// so the current lifecycle call forwards only if mInitSuccess is already true when
			// this method returns.
			final PluginInfo pluginInfo = intent == null ? null : PluginInfo.fromJson(intent.getStringExtra("agile_plugin_info"));
			PluginProxy loader = pluginInfo == null ? new PluginProxy(getPluginName()) : new PluginProxy(pluginInfo);
			loader.startAndDoInit(new Runnable() {
				@Override
				public void run () {
					init();
				}
			}, false);
			return;
		}

		init();
	}

	public void init () {
		try {
			// Any exception here, from a failed plugin lookup, class load, cast or constructor, is
			// caught below and leaves mInitSuccess false.
			PluginClassLoader pluginClassLoader = PluginManager.getInstance().getPlugin(getPluginName()).pluginClassLoader;
			Application pluginApplication = PluginManager.getInstance().getPlugin(getPluginName()).pluginApplication;
			Class<?> serviceClass = null;
			// Optimised start-up loads a class whose name PluginProxy derives from the plugin and
			// service names; otherwise the service name is loaded directly through loadOwnClass.
			if (PluginManager.getInstance().getPlugin(getPluginName()).isOptStartUp()) {
				serviceClass = pluginClassLoader.loadClass(PluginProxy.getOptComponentName(getPluginName(), getServiceName()));
			} else {
				serviceClass = pluginClassLoader.loadOwnClass(getServiceName());
			}
			mRealServiceObject = (Service) serviceClass.newInstance();
			attachPluginContext(mRealServiceObject, pluginApplication);
			// The only call to the real service's onCreate; later lifecycle calls are forwarded
			// without it.
			mRealServiceObject.onCreate();
			mInitSuccess = true;
		} catch (Exception e) {
			Log.e(TAG, "service init fail: ", e);
			mInitSuccess = false;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkInit(intent);
		// 如果创建插件Service对象成功，调用插件Service的onStartCommand方法
		if (mInitSuccess) {
			// Lets Parcelable or Serializable extras whose classes live in the plugin be
			// unmarshalled when the plugin service reads them.
			ClassLoader pluginClassLoader = mRealServiceObject.getClassLoader();
			if (intent != null) {
				intent.setExtrasClassLoader(pluginClassLoader);
			}
			return mRealServiceObject.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		checkInit(intent);
		// 如果创建插件Service对象成功，调用插件Service的onBind方法
		if (mInitSuccess) {
			ClassLoader pluginClassLoader = mRealServiceObject.getClassLoader();
			if (intent != null) {
				intent.setExtrasClassLoader(pluginClassLoader);
			}
			return mRealServiceObject.onBind(intent);
		}
		// A failed init gives the binding client no binder.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// 如果创建插件Service对象成功，调用插件Service的onUnbind方法
		if (mInitSuccess) {
			ClassLoader pluginClassLoader = mRealServiceObject.getClassLoader();
			if (intent != null) {
				intent.setExtrasClassLoader(pluginClassLoader);
			}
			return mRealServiceObject.onUnbind(intent);
		}
		// Unlike the other entry points, onUnbind does not call checkInit, so it forwards only
		// when an earlier call already initialized the plugin service.
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		checkInit(intent);
		// 如果创建插件Service对象成功，调用插件Service的onRebind方法
		if (mInitSuccess) {
			ClassLoader pluginClassLoader = mRealServiceObject.getClassLoader();
			if (intent != null) {
				intent.setExtrasClassLoader(pluginClassLoader);
			}
			mRealServiceObject.onRebind(intent);
		}
		// Runs whether or not the call was forwarded.
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		// The proxy's own teardown runs first, then the plugin service's onDestroy, only if it was
		// created.
		super.onDestroy();
		// 如果创建插件Service对象成功，调用插件Service的onDestroy方法
		if (mInitSuccess) {
			mRealServiceObject.onDestroy();
		}
	}
}
