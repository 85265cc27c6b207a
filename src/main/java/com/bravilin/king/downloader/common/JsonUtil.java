/*
 * Every public getter goes through get, which maps a null object, a missing key and a JSON null
 * alike to null before converting.
 */
package com.bravilin.king.downloader.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Null-safe reads of a server reply's JSON: a missing key or a JSON null gives null (false for a
 * boolean).
 */
public class JsonUtil {
    private static JsonElement get(JsonObject object, String key) {
        if (object == null) {
            return null;
        }
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? null : element;
    }

    public static String getAsStringSafety(JsonObject object, String key) {
        JsonElement element = get(object, key);
        // A number or boolean comes back as text, so 12 gives "12"; a JSON object throws.
        return element == null ? null : element.getAsString();
    }

    public static JsonArray getAsJsonArraySafety(JsonObject object, String key) {
        JsonElement element = get(object, key);
        // A present value that is not an array also gives null.
        return element == null || !element.isJsonArray() ? null : element.getAsJsonArray();
    }

    public static boolean getAsBooleanSafety(JsonObject object, String key) {
        JsonElement element = get(object, key);
        // Gson parses non-boolean text, so "TRUE" gives true but the number 1 gives false.
        return element != null && element.getAsBoolean();
    }
}
