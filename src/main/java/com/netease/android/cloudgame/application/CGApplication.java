package com.netease.android.cloudgame.application;

import android.app.Application;

import app.fragment.host.GameLauncher;

import app.cloud.game.core.plugin.ServiceLocator;
import app.event.EventBusProvider;
import app.push.PushServiceImpl;
import db.DatabaseManager;
import plugin.account.impl.AccountPlugin;
import plugin.export.service.PushService;
import stub.push.PushClient;
import stub.signin.SignIn;

/**
 * The Application of the manifest: fills CGApp and registers the game launcher.
 */
public class CGApplication extends Application {
    private AccountPlugin accountPlugin;

    @Override
    public void onCreate() {
        super.onCreate();
        CGApp.init(this);
        registerActivityLifecycleCallbacks(new GameLauncher());
        // the push channel (stand-in client): each push reaches the event bus
        PushClient.start();
        // the account part: push service, plugin, the session (stand-in sign-in), its database
        ServiceLocator.register(PushService.class, new PushServiceImpl());
        accountPlugin = new AccountPlugin();
        accountPlugin.install();
        SignIn.fromSetting();
        DatabaseManager.INSTANCE.open(this, "cache");
    }

    @Override
    public void onTerminate() {
        accountPlugin.uninstall();
        DatabaseManager.INSTANCE.close();
        EventBusProvider.bus.unregister(ServiceLocator.get(PushService.class));
        super.onTerminate();
    }
}
