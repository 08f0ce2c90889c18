/*
 * A Gson-mapped HTTP response describing a trial game's free and limited play time. The numeric
 * fields are second counts. getDailyMessage and getLimitMessage turn them into Chinese display
 * text showing whole minutes, rounded up. Both return an empty string when the needed value is
 * null or zero; getLimitMessage also returns one when the limit type is missing or unrecognised.
 * The nullable Boolean flags are read through isDaily and isLimit, which treat a missing flag as
 * false.
 */
package com.netease.android.cloudgame.plugin.export.data;

import com.google.gson.annotations.SerializedName;
import com.netease.android.cloudgame.network.SimpleHttp;

import java.util.Arrays;

public final class TrialGameRemainResp extends SimpleHttp.Response {
    @SerializedName("is_daily_free")
    public Boolean isDailyFree;
    @SerializedName("is_limit_time")
    public Boolean isLimitTime;
    @SerializedName("limit_time")
    public Integer limitTime;
    @SerializedName("limit_type")
    public String limitType;
    /**
     * The JSON key today_free_time fills this field despite the field's different name.
     */
    @SerializedName("today_free_time")
    public Integer totalFreeTime;

    public final String getLimitType() {
        return this.limitType;
    }

    public final void setLimitType(String limitType) {
        this.limitType = limitType;
    }

    public final String getDailyMessage() {
        Integer freeTime = this.totalFreeTime;
        // A null or zero free time yields an empty message rather than a zero-minute one.
        if (freeTime == null || freeTime.intValue() == 0) {
            return "";
        }
        Object[] args = new Object[1];
        Integer remaining = this.totalFreeTime;
        // Seconds rounded up to whole minutes.
        args[0] = (int) ((float) Math.ceil((double) (((float) remaining.intValue()) / 60.0f)));
        // For example, 61 seconds gives 61/60f ≈ 1.017, ceil makes it 2, and the message shows 2
        // minutes; 120 seconds shows exactly 2.
        String format = String.format("本日剩余限免:%s分钟", Arrays.copyOf(args, args.length));
        return format;
    }

    public final Integer getLimitTime() {
        return this.limitTime;
    }

    public final void setLimitTime(Integer limitTime) {
        this.limitTime = limitTime;
    }

    /**
     * A message needs both a non-zero limitTime and one of the four recognised limit types.
     */
    public final String getLimitMessage() {
        Integer limit = this.limitTime;
        if (limit == null || limit.intValue() == 0) {
            return "";
        }
        String type = this.limitType;
        if (type == null) {
            return "";
        }
        // Each case applies the same round-up conversion and differs only in the label, so 3600
        // seconds shows 60 and 3601 shows 61.
        switch (type) {
            case "weekly": {
                Object[] args = new Object[1];
                Integer time = this.limitTime;
                args[0] = (int) ((float) Math.ceil((double) (((float) time.intValue()) / 60.0f)));
                return String.format("本周限制时长:%s分钟", Arrays.copyOf(args, args.length));
            }
            case "daily": {
                Object[] args = new Object[1];
                Integer time = this.limitTime;
                args[0] = (int) ((float) Math.ceil((double) (((float) time.intValue()) / 60.0f)));
                return String.format("本日限制时长:%s分钟", Arrays.copyOf(args, args.length));
            }
            case "total": {
                Object[] args = new Object[1];
                Integer time = this.limitTime;
                args[0] = (int) ((float) Math.ceil((double) (((float) time.intValue()) / 60.0f)));
                return String.format("剩余限制时长:%s分钟", Arrays.copyOf(args, args.length));
            }
            case "monthly": {
                Object[] args = new Object[1];
                Integer time = this.limitTime;
                args[0] = (int) ((float) Math.ceil((double) (((float) time.intValue()) / 60.0f)));
                return String.format("本月限制时长:%s分钟", Arrays.copyOf(args, args.length));
            }
            // Any other limit type string, including an empty one, produces no message.
            default:
                return "";
        }
    }

    public final Integer getTotalFreeTime() {
        return this.totalFreeTime;
    }

    public final void setTotalFreeTime(Integer totalFreeTime) {
        this.totalFreeTime = totalFreeTime;
    }

    public final Boolean isDailyFree() {
        return this.isDailyFree;
    }

    public final void setDailyFree(Boolean isDailyFree) {
        this.isDailyFree = isDailyFree;
    }

    public final Boolean isLimitTime() {
        return this.isLimitTime;
    }

    /**
     * This Boolean overload shares its name with setLimitTime(Integer), so passing a bare null
     * literal is ambiguous and needs a cast to pick one.
     */
    public final void setLimitTime(Boolean isLimitTime) {
        this.isLimitTime = isLimitTime;
    }

    /**
     * A missing is_daily_free flag counts as false.
     */
    public final boolean isDaily() {
        Boolean dailyFree = this.isDailyFree;
        if (dailyFree != null) {
            return dailyFree.booleanValue();
        }
        return false;
    }

    /**
     * A missing is_limit_time flag counts as false.
     */
    public final boolean isLimit() {
        Boolean limited = this.isLimitTime;
        if (limited != null) {
            return limited.booleanValue();
        }
        return false;
    }
}
