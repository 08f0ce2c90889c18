/*
 * Stand-in for the EMAS logger library: turns one log argument into text (a throwable with its
 * stack trace, an array with its elements).
 */
package com.alibaba.sdk.android.logger.format;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

public class ArgFormatter {
    public String format(Object arg) {
        if (arg instanceof Throwable) {
            StringWriter writer = new StringWriter();
            ((Throwable) arg).printStackTrace(new PrintWriter(writer));
            return writer.toString();
        }
        if (arg instanceof Object[]) {
            return Arrays.deepToString((Object[]) arg);
        }
        return String.valueOf(arg);
    }
}
