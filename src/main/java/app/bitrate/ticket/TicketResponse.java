/*
 * Maps a ticket JSON response onto public fields through Gson names, with defaults for game
 * session, levels, fps and command parameters. getBitrateForQuality turns the bitrate_region
 * object into four bitrates the first time it is called and caches them in cachedBitrates. The
 * region lookup is keyed by the resolution field, and any parse failure or short list falls back
 * to the built-in four-value list. Later calls only map the quality name onto an index of the
 * cached array.
 */
package app.bitrate.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import app.cloud.game.core.log.Logger;

import java.util.List;

import kotlin.text.StringsKt;

public final class TicketResponse {
    public final String tag = "AliCG-ATicketResponse";
    @SerializedName("access_key_id")
    public String accessKeyId;
    @SerializedName("access_key")
    public String accessKey;
    @SerializedName("bitrate")
    public Long bitrate;
    @SerializedName("resolution")
    public String resolution;
    @SerializedName("game_id")
    public String gameId;
    @SerializedName("user_id")
    public String userId;
    @SerializedName("user_token")
    public String userToken;
    @SerializedName("bitrate_region")
    public JsonElement bitrateRegion;
    @SerializedName("bitrate_self_adaption")
    public Boolean bitrateSelfAdaption;
    @SerializedName("region_name")
    public String regionName;
    @SerializedName("play_id")
    public String playId;
    @SerializedName("game_session")
    public String gameSession = "";
    //user_vip_level和user_level默认均为10.
    @SerializedName("user_level")
    public int userLevel = 10;
    @SerializedName("user_vip_level")
    public int userVipLevel = 10;
    @SerializedName("fps")
    public int fps = 30;

    @SerializedName("game_cmd_param")
    public String gameCmdParam = "";

    // Lazily parsed bitrates for low, middle, high and bluray quality
    public Integer[] cachedBitrates;

    /**
     * Returns one of four cached bitrates chosen by quality name, parsing them only while
     * cachedBitrates is null, so later changes to resolution or bitrateRegion are not seen.
     */
    public final int getBitrateForQuality(String quality) {
        Logger.debug(this.tag, "getBitrateFromQuality, " + quality);

        Integer[] bitrates = this.cachedBitrates;
        if (bitrates == null) {
            String bString;
            JsonElement region = this.bitrateRegion;
            if (region != null) {
                bString = "800,1200,3000,5000";
                // Only an object region with resolution "1" or "2" is read; any other shape or
                // resolution keeps the default string.
                if (region.isJsonObject() && ("1".equals(this.resolution) || "2".equals(this.resolution))) {
                    try {
                        JsonArray jsonArray = region.getAsJsonObject().getAsJsonArray(this.resolution);
                        if (jsonArray != null) {
                            String arrayString = jsonArray.toString();

                            // Gson's array text keeps its brackets, e.g. "[1000,2000,4000,6000]";
                            // the split below strips them.
                            bString = StringsKt.trim(arrayString).toString();
                        }
                    } catch (Exception e) {
                        Logger.info(this.tag, "parse json error, " + e);
                        // An empty string splits into a single empty part, which fails the size
                        // check below and selects the defaults.
                        bString = "";
                    }
                }

                if (bString == null) {
                    bString = "800,1200,3000,5000";
                }
            } else {
                bString = "800,1200,3000,5000";
            }

            // Trace: "[1000,2000,4000,6000]" becomes "1000,2000,4000,6000" and splits into four
            // strings; parts beyond the fourth are ignored by the loop.
            List<String> parts = StringsKt.split(StringsKt.replace(StringsKt.replace(bString, "[", "", false), "]", "", false), new String[]{","}, false, 0);
            if (parts.size() < 4) {
                parts = StringsKt.split("800,1200,3000,5000", new String[]{","}, false, 0);
            }

            Integer[] parsed = new Integer[4];


            for (int i = 0; i < 4; i++) {
                Object entry = parts.get(i);
                int value;
                if (entry != null) {
                    if (entry instanceof Integer || entry instanceof Number) {
                        value = ((Number) entry).intValue();
                    } else {
                        try {
                            // Parts are strings, so this path is the one taken; a non-integer part
                            // such as "1.5" is logged and stored as 0.
                            value = Integer.parseInt(entry.toString());
                        } catch (Exception e) {
                            Logger.exception(e);
                            value = 0;
                        }
                    }
                } else {
                    value = 0;
                }

                parsed[i] = value;
            }

            // Caching means the parsing and logging above run at most once per instance.
            this.cachedBitrates = parsed;
        }

        bitrates = this.cachedBitrates;
        if (bitrates != null) {
            // bluray uses index 3, high and auto index 2, middle 1, low 0; any other name,
            // including null, gets index 0.
            return "bluray".equals(quality) ? bitrates[3] : ("high".equals(quality) ? bitrates[2] : ("middle".equals(quality) ? bitrates[1] : ("low".equals(quality) ? bitrates[0] : ("auto".equals(quality) ? bitrates[2] : bitrates[0]))));
        } else {
            return 800;
        }
    }
}
