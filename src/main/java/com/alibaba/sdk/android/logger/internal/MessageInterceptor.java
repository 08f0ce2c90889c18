/*
 * Formats a log call's argument array into strings, joins them with spaces, splits the result into
 * lines at newlines, and prints each line through the given logger. formatArgs turns each argument
 * into text using the ArgFormatter. splitLines builds the output lines, and print sends each line
 * as a separate message with the same level and tag.
 */
package com.alibaba.sdk.android.logger.internal;

import com.alibaba.sdk.android.logger.ILogger;
import com.alibaba.sdk.android.logger.LogLevel;
import com.alibaba.sdk.android.logger.format.ArgFormatter;
import com.alibaba.sdk.android.logger.interceptor.LogInterceptor;

import java.util.ArrayList;

public class MessageInterceptor implements LogInterceptor {

    public static final String[] NULL_ARRAY = new String[]{"null"};
    public static final String[] EMPTY_ARRAY = new String[]{"[]"};

    public ArgFormatter formatter;

    public MessageInterceptor(ArgFormatter formatter) {
        this.formatter = formatter;
    }

    /**
     * A null array prints as "null" and an empty array prints as "[]", so splitLines always gets
     * at least one element.
     */
    private String[] formatArgs(Object[] args) {
        if (args == null) {
            return NULL_ARRAY;
        }

        if (args.length == 0) {
            return EMPTY_ARRAY;
        }

        String[] message = new String[args.length];

        for (int i = 0; i < args.length; i++) {
            message[i] = formatter.format(args[i]);
        }

        return message;
    }

    // Joins the arguments with spaces and breaks the result into lines at "\n"
    private String[] splitLines(String[] args) {
        ArrayList<String> results = new ArrayList<String>();

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A null formatted value counts as an empty string, which still gets a separating
            // space.
            if (arg == null) {
                arg = "";
            }

            if (!first) {
                builder.append(' ');
            } else {
                first = false;
            }

            if (arg.contains("\n")) {
                // The -1 limit keeps trailing empty pieces, so "x\n" splits into ["x",""] and the
                // trailing newline is not lost.
                String[] items = arg.split("\n", -1);
                for (int j = 0; j < items.length; j++) {
                    builder.append(items[j]);
                    if (j < items.length -1) {
                        results.add(builder.toString());
                        builder = new StringBuilder();
                    } else if (j == items.length - 1 && arg.endsWith("\n")) {
                        // After an argument that ends in a newline, the next argument starts its
                        // line without a leading space. For example, ["x\n","y"] gives ["x","y"],
                        // while ["a","b\nc"] gives ["a b","c"].
                        first = true;
                    }
                }
            } else {
                builder.append(arg);
            }

        }

        // The last line is always added, so a final trailing newline produces an empty last line,
        // for example ["a\n"] gives ["a",""].
        results.add(builder.toString());

        return results.toArray(new String[0]);
    }

    @Override
    public void print(LogLevel level, String tag, Object[] args, ILogger logger) {
        String[] messageLines = splitLines(formatArgs(args));
        for (int i = 0; i < messageLines.length; i++) {
            logger.print(level, tag, messageLines[i]);
        }
    }
}
