package app.common.lang.text;

import app.cloud.game.core.log.Logger;

/** Joins plain strings (and logs the joined text). */
public final class StringUtils2 {
    private StringUtils2() {
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder joinToBuilder(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatValue(String a, Object b) {
        return a + b;
    }

    /** builder + value + suffix. */
    public static String appendAndBuild(StringBuilder builder, Object value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    /** Logs builder + value + suffix as an error under tag. */
    public static void appendAndLog(Object value, StringBuilder builder, String suffix, String tag) {
        Logger.error(tag, appendAndBuild(builder, value, suffix));
    }

    /** Logs the parts joined, under the tag given last. */
    public static void logMessage(Object... partsThenTag) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < partsThenTag.length - 1; i++) {
            b.append(partsThenTag[i]);
        }
        Logger.info(partsThenTag[partsThenTag.length - 1], b.toString());
    }
}
