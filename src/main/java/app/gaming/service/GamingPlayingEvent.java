package app.gaming.service;

import androidx.lifecycle.MutableLiveData;

import com.netease.android.cloud.push.data.DataGamesPlaying;

/** The game being played as the server last reported it, for whoever observes it. */
public class GamingPlayingEvent {
    public final MutableLiveData<DataGamesPlaying> liveData = new MutableLiveData<>();
}
