package com.app.devlib.util;

import org.json.JSONObject;

public class JsonUtils {

    /**
     * The int value of key, or 0 when the object, the key or its value is missing.
     */
    public static int validIntIsNull(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return 0;
        }
        // A value that isn't numeric, such as "abc", also yields 0.
        return jsonObject.optInt(key, 0);
    }

    /**
     * The value of key as a string, or null when the object, the key or its value is missing.
     */
    public static String validStringIsNull(JSONObject jsonObject, String key) {
        if (jsonObject == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return null;
        }
        // Numbers and booleans come back as their text, e.g. 3 as "3".
        return jsonObject.optString(key);
    }
}
