package app.push.session.data;

import com.netease.android.cloudgame.network.SimpleHttp;

/** The server's answer to the idle check: whether the player counts as idle. */
public class IdleCheckResponse extends SimpleHttp.Response {
    public boolean idle;
}
