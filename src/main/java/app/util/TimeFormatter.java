package app.util;

import com.netease.android.cloudgame.application.CGApp;

/**
 * Formats a count of seconds with the patterns of a string array: item 0 for days and hours,
 * 1 for hours and minutes, 2 for minutes alone. E.g. 93784 s gives "1d2h", 5400 s "1h30min".
 */
public final class TimeFormatter {
    public static final TimeFormatter INSTANCE = new TimeFormatter();

    private TimeFormatter() {
    }

    public String format(long seconds, int arrayRes) {
        String[] patterns = CGApp.getAppResources().getStringArray(arrayRes);
        long s = Math.max(0, seconds);
        long days = s / 86400, hours = s % 86400 / 3600, minutes = s % 3600 / 60;
        if (days > 0) return String.format(patterns[0], days, hours);
        if (hours > 0) return String.format(patterns[1], hours, minutes);
        return String.format(patterns[2], minutes);
    }
}
