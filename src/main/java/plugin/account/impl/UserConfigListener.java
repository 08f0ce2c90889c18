/*
 * The success callback of a user config request. It walks only the asked keys and looks each one
 * up by key.name(). Entries the server sent that were not asked for are ignored.
 */
package plugin.account.impl;

import com.netease.android.cloudgame.db.AccountKey;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.Map;
import java.util.Set;

/**
 * Stores the asked user configs that the server answered into the account's config store.
 */
public final class UserConfigListener implements SimpleHttp.SuccessCallback<Map<String, String>> {
    public final AccountPlugin plugin;
    public final Set<AccountKey> keys;

    public UserConfigListener(AccountPlugin plugin, Set<AccountKey> keys) {
        this.plugin = plugin;
        this.keys = keys;
    }

    @Override
    public void onSuccess(Map<String, String> configs) {
        for (AccountKey key : keys) {
            // containsKey makes a key answered with null get stored as null. A key missing from
            // the answer leaves its stored config untouched.
            if (configs.containsKey(key.name())) {
                plugin.setConfig(key, configs.get(key.name()));
            }
        }
    }
}
