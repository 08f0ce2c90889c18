/*
 * A ContentProvider declared by the host that forwards every data call to a provider class loaded
 * from a plugin. Subclasses supply the plugin name and the real provider's class name. The
 * framework calls attachInfo, which runs onCreate. If the plugin is already initialized, onCreate
 * loads the real provider at once; otherwise it defers loading through PluginProxy until
 * initialization succeeds. Until mInitSuccess is true, queries and inserts return null, updates
 * and deletes return 0, and openFile throws FileNotFoundException.
 */
package com.calbetra.agileplugin.proxy;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calbetra.agileplugin.runtime.PluginClassLoader;

import app.common.lang.text.StringUtils2;
import app.plugin.core.PluginManager;
import app.plugin.context.PluginContextWrapper;
import app.plugin.util2.CommonUtils;

import java.io.FileNotFoundException;

public abstract class PluginProxyProvider extends ContentProvider {
    /**
     * Instantiated by init through the plugin's class loader and attached to the plugin's context,
     * not the host's.
     */
    public ContentProvider mRealProviderObject;
    /**
     * A deferred init writes this on the main thread while other threads may call the provider;
     * volatile makes the flag, and mRealProviderObject assigned before it, visible to them.
     */
    public volatile boolean mInitSuccess = false;
    /**
     * Captured in attachInfo and handed to the real provider, so it gets the same provider info as
     * the proxy.
     */
    public ProviderInfo mProviderInfo = null;
    public PluginProxy mPluginProxy;
    public String TAG = "APlugin";

    public abstract String getPluginName();

    public abstract String getProviderName();

    /**
     * Runs first in the constructor, before getPluginName is used for TAG. Subclass field
     * initializers have not run yet at that point, so overrides must not rely on them.
     */
    public void initBeforeConstructor() {
    }

    public void init() {
        try {
            // If getPlugin returns null, the resulting exception is caught and logged, and
            // mInitSuccess stays false.
            PluginClassLoader loader = PluginManager.getInstance().getPlugin(getPluginName()).pluginClassLoader;
            final PluginContextWrapper context = PluginManager.getInstance().getPlugin(getPluginName()).pluginContext;
            // Opt-startup plugins load the "_" name from getOptComponentName through loadClass;
            // others load the plain name with loadOwnClass. newInstance needs an accessible
            // no-argument constructor.
            mRealProviderObject = (ContentProvider) (PluginManager.getInstance().getPlugin(getPluginName())
                    .isOptStartUp() ? loader.loadClass(PluginProxy.getOptComponentName(getPluginName(), getProviderName())) : loader.loadOwnClass(getProviderName())).newInstance();
            // ContentProvider.attachInfo calls the real provider's onCreate, so the plugin
            // provider initializes inside this step.
            mRealProviderObject.attachInfo(context, mProviderInfo);
            // Set only after attachInfo returns, so forwarding starts only once the real provider
            // is fully attached.
            mInitSuccess = true;
        } catch (Exception e) {
            Log.e(TAG, "provider init fail: ", e);
            mInitSuccess = false;
        }
    }

    public boolean isPluginReady() {
        return PluginManager.getInstance().isPluginInitialized(getPluginName());
    }

    public PluginProxyProvider() {
        initBeforeConstructor();
        TAG = CommonUtils.formatTag(getPluginName());
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        mProviderInfo = info;
        // super.attachInfo calls onCreate, which may call init, so mProviderInfo has to be stored
        // before this call.
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        if (isPluginReady()) {
            init();
        } else {
            // The proxy is kept in a field while loading is deferred.
            mPluginProxy = new PluginProxy(getPluginName());
            mPluginProxy.startAndDoInit(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            });
        }
        // Returns true even when loading is deferred or fails, so the system treats the provider
        // as created.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        if (mInitSuccess) {
            return mRealProviderObject.getType(uri);
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Until init completes, queries return null rather than an empty cursor.
        if (mInitSuccess) {
            return mRealProviderObject.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mInitSuccess) {
            return mRealProviderObject.insert(uri, values);
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Before init completes, reports that no rows were deleted.
        if (mInitSuccess) {
            return mRealProviderObject.delete(uri, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (mInitSuccess) {
            return mRealProviderObject.update(uri, values, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (mInitSuccess) {
            return mRealProviderObject.openFile(uri, mode);
        }
        // Before init completes, opening a file always fails with this exception instead of
        // returning null.
        throw new FileNotFoundException(StringUtils2.concatValue("No files supported by provider at ", uri));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        if (mInitSuccess) {
            return mRealProviderObject.openFile(uri, mode, signal);
        }
        throw new FileNotFoundException(StringUtils2.concatValue("No files supported by provider at ", uri));
    }
}
