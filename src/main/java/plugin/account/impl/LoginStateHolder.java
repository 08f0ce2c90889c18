package plugin.account.impl;

import androidx.lifecycle.MutableLiveData;

import plugin.export.service.LoginState;

/**
 * Holds the logged-in user's id for observers; null after logout.
 */
public final class LoginStateHolder implements LoginState {
    public final State state = new State();

    public static final class State {
        public final MutableLiveData<String> liveData = new MutableLiveData<>();
    }
}
