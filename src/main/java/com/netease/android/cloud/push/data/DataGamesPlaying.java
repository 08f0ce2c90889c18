package com.netease.android.cloud.push.data;

/**
 * The game being played, as the server reports it; lockDetail is set while the play is locked.
 */
public class DataGamesPlaying {
    public LockDetail lockDetail;

    public static class LockDetail {
        public String label;
    }
}
