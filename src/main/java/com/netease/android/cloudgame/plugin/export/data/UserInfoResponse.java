package com.netease.android.cloudgame.plugin.export.data;

import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The user's data from GET /api/v2/users/@me. Times are in seconds.
 */
public class UserInfoResponse extends SimpleHttp.Response {
    @SerializedName("user_id")
    public String userId;

    @SerializedName("nickname")
    public String nickname;

    @Nullable
    @SerializedName("yunxin_im_account")
    public YunXinAccount yunXinIMAccount;

    /** Free play time left. */
    @SerializedName("free_time_left")
    public long free_time_left;

    /** Paid (mobile package) play time left. */
    @SerializedName("m_pay_time")
    public long m_pay_time;

    @SerializedName("is_vip")
    public boolean vip;

    /** When the VIP ends, epoch seconds; 0 when unknown. */
    @SerializedName("vip_expire_time")
    public long vipExpireTime;

    /** The game being played, if any. */
    @Nullable
    @SerializedName("game_playing")
    public PlayingGame gamePlaying;

    public boolean isVip() {
        return vip;
    }

    public long getMobileVipTime() {
        return m_pay_time;
    }

    public long getMobileFreeTime() {
        return free_time_left;
    }

    /** "会员", with its end date when known, e.g. "会员有效期至2027-01-31". */
    public String getMenuVipShortInfoMobile() {
        if (vipExpireTime <= 0) return "会员";
        return "会员有效期至" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(vipExpireTime * 1000));
    }

    public static class YunXinAccount {
        @SerializedName("account_id")
        public String accountId;
    }

    public static class PlayingGame {
        @SerializedName("game_code")
        public String gameCode;

        /** Seconds played when the answer was made. */
        @SerializedName("play_time")
        public long playTime;

        /** SystemClock.elapsedRealtime() when the answer was read. */
        public transient long syncTime = SystemClock.elapsedRealtime();
    }
}
