/*
 * fromJson is the only entry point, and every call shares the one Gson instance below.
 */
package app.util;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Gson parsing that gives null for empty or invalid JSON.
 */
public final class JsonUtils {
    private static final Gson GSON = new Gson();

    private JsonUtils() {
    }

    @Nullable
    public static <T> T fromJson(@Nullable String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            // JsonSyntaxException and any other runtime error from Gson also end here, so null
            // covers both empty and unparseable input.
            return null;
        }
    }
}
