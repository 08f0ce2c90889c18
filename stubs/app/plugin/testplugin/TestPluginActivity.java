/*
 * Stand-in for the SDK's plugins (see TestPluginApk): the plugin's activity.
 */
package app.plugin.testplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.calbetra.agileplugin.proxy.SuperProxyActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Written as a plugin activity is (type 1): the proxy hands it its
 * callbacks, and it shows its own layout on the proxy and runs the system part there.
 */
public class TestPluginActivity extends Activity {
    public static final List<String> lifecycle = new ArrayList<>();
    public static TestPluginActivity last;
    public SuperProxyActivity proxy;

    public int getActivityType() {
        return 1;
    }

    public void initContext(Activity proxyActivity, Context context) {
        proxy = (SuperProxyActivity) proxyActivity;
        attachBaseContext(context);
        last = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        proxy.superOnCreate(savedInstanceState);
        lifecycle.add("onCreate");
        int layout = getResources().getIdentifier("plugin_main", "layout", TestPluginApk.PACKAGE);
        View content = LayoutInflater.from(getBaseContext()).inflate(layout, null);
        proxy.setContentView(content);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        proxy.superOnPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        proxy.superOnStart();
        lifecycle.add("onStart");
    }

    @Override
    protected void onResume() {
        proxy.superOnResume();
        lifecycle.add("onResume");
    }

    @Override
    protected void onPostResume() {
        proxy.superOnPostResume();
    }

    @Override
    protected void onPause() {
        proxy.superOnPause();
        lifecycle.add("onPause");
    }

    @Override
    protected void onStop() {
        proxy.superOnStop();
        lifecycle.add("onStop");
    }

    @Override
    protected void onDestroy() {
        proxy.superOnDestroy();
        lifecycle.add("onDestroy");
    }
}
