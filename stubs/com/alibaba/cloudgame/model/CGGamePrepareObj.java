/*
 * Stand-in: the cloud-game SDK's prepare parameters (the SDK itself is not available here).
 */
package com.alibaba.cloudgame.model;

import java.util.HashMap;
import java.util.Map;

/** What ACGCoreManager.prepare needs to reserve a game on the cloud side. */
public class CGGamePrepareObj {
    public boolean enableCustomGamePad;
    public String token;
    public String userId;
    public int userLevel;
    public int vipLevel;
    public String mixGameId;
    public boolean disableAutoAdapterView;
    public boolean bitrateSelfAdaption;
    public String region;
    public String gameSession;
    public String gameCmdParam;
    public int bitrate;
    public int fps;
    public int resolution;
    public Map<String, Object> extraParams = new HashMap<>();
}
