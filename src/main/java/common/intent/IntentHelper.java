package common.intent;

import android.content.Intent;

import app.plugin.util2.CommonUtils;

/** Makes an intent sent from plugin code name the plugin's components as the host knows them. */
public class IntentHelper {

    /** With opt start-up, the "_" that plugin component names carry is dropped from the intent. */
    public static void prepareIntent(Intent intent, boolean optStartUp) {
        if (intent == null) {
            return;
        }
        CommonUtils.stripComponentSuffix(intent, optStartUp);
        if (intent.getSelector() != null) {
            CommonUtils.stripComponentSuffix(intent.getSelector(), optStartUp);
        }
    }
}
