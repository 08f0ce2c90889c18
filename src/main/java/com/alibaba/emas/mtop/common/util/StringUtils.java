/*
 * Provides string helpers that accept null: whitespace-only checks, joining trimmed parts with a
 * "$" separator (optionally lower-cased), and regex splitting. Each join method relies on isBlank
 * to decide when to return null instead of a joined result.
 */
package com.alibaba.emas.mtop.common.util;

import java.util.Locale;

public class StringUtils {

    public static String concatStr(String s1, String s2) {
        if (isBlank(s1) || isBlank(s2)) {
            return null;
        }
        // Example: " a " and "b" give "a$b".
        return s1.trim() + "$" + s2.trim();
    }

    public static String concatStr2LowerCase(String s1, String s2) {
        if (isBlank(s1) || isBlank(s2)) {
            return null;
        }
        String result = s1.trim() + "$" + s2.trim();

        // Locale.US keeps lower-casing independent of the default locale, so the same input gives
        // the same key on any machine.
        return result.toLowerCase(Locale.US);
    }

    public static String concatStr2LowerCase(String s, String... parts) {
        // A null varargs array gives null, but an empty one gives just the trimmed, lower-cased s;
        // blank parts are skipped, so ("A", null, " B ") yields "a$b".
        if (isBlank(s) || (parts == null)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(s.trim());
        if (parts.length > 0) {
            for (String part : parts) {
                if (isNotBlank(part)) {
                    builder.append("$").append(part.trim());
                }
            }
        }
        return builder.toString().toLowerCase(Locale.US);
    }

    /**
     * 判断字符串是否为空白 null,"",空白都算
     */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        int len = s.length();
        if (len == 0) {
            return true;
        }
        for (int i = 0; i < len; i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * regex 是text的正则表达式
     */
    public static String[] splitString(String text, String regex) {

        if (text == null) {
            return null;
        }
        // A blank regex returns the whole text as a single element instead of passing it to
        // String.split.
        if (isBlank(regex)) {
            return new String[] { text };
        }
        return text.split(regex);
    }

}
