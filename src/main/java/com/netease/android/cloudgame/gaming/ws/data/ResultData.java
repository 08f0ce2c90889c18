package com.netease.android.cloudgame.gaming.ws.data;

/**
 * The result of a request made to the running game: its data, empty when there is none.
 */
public class ResultData {
    public final String data;

    public ResultData(String data) {
        this.data = data;
    }
}
